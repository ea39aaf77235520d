/*
 * Holds app-wide static state: a thumbnail cache handed to Thumbnail when this class is first
 * initialised, two lazily built lists of picture categories, and a pro-version flag cached from
 * SharedPreferences. getEffectCategories and getModelsCategories build their lists on the first
 * call and return the same list afterwards; addUserModel changes the models list only once it
 * exists. setProVersionAvailable writes the flag and updates the cache, so proVersionAvailable
 * reads the preferences at most once per process unless the setter has already filled the cache.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Global configuration parameters for the app.
 * 
 * 
 */
public class Consts {

    /**
     * Built when Consts is initialised; THUMBNAIL_CACHE_SIZE_BYTES is a compile-time constant, so
     * its value is already in place here even though it is declared below.
     */
    public static final ImageCache thumbnailCache = new ImageCache(Consts.THUMBNAIL_CACHE_SIZE_BYTES);
    protected static final String base64EncodedPublicKey = "";
    /**
     * 6 * 1024 * 1024 = 6,291,456 bytes.
     */
    private static final int THUMBNAIL_CACHE_SIZE_BYTES = 6 * 1024 * 1024;
    
    static {
        // Static initialisers run in textual order, so the cache exists before it is passed on;
        // Thumbnail gets its cache only once some code touches Consts.
        Thumbnail.setThumbnailCache(thumbnailCache);
    }

    /*
     * Pictures
     */
    private static List<ThumbnailCategory> effectCategories;
    /**
     * Null until first requested; each getter fills its list once and later calls reuse it.
     */
    private static List<ThumbnailCategory> modelsCategories;

    public static List<ThumbnailCategory> getEffectCategories() {

        // On the first call the three categories are built and kept; later calls return the same
        // list, so changes made by callers are kept too.
        if (effectCategories == null) {
            effectCategories = new ArrayList<ThumbnailCategory>();

            ThumbnailCategory tc;

            // first category
            tc = new ThumbnailCategory("firstCategory", R.drawable.pics_tab0);
            // Each FreePicture pairs a picture drawable with its thumbnail drawable; this category
            // holds 30 of them.
            tc.addThumbnails(new FreePicture(R.drawable.p1, R.drawable.pt1), new FreePicture(R.drawable.p2,
                    R.drawable.pt2), new FreePicture(R.drawable.p3, R.drawable.pt3), new FreePicture(R.drawable.p4,
                    R.drawable.pt4), new FreePicture(R.drawable.p5, R.drawable.pt5), new FreePicture(R.drawable.p6,
                    R.drawable.pt6), new FreePicture(R.drawable.p7, R.drawable.pt7), new FreePicture(R.drawable.p8,
                    R.drawable.pt8), new FreePicture(R.drawable.p9, R.drawable.pt9), new FreePicture(R.drawable.p10,
                    R.drawable.pt10), new FreePicture(R.drawable.p11, R.drawable.pt11), new FreePicture(
                    R.drawable.p12, R.drawable.pt12),
                    new FreePicture(R.drawable.p13, R.drawable.pt13), new FreePicture(R.drawable.p14,
                            R.drawable.pt14), new FreePicture(R.drawable.p15, R.drawable.pt15), new FreePicture(
                            R.drawable.p16, R.drawable.pt16), new FreePicture(R.drawable.p17, R.drawable.pt17),
                            new FreePicture(R.drawable.p18, R.drawable.pt18), new FreePicture(R.drawable.p19,
                            R.drawable.pt19), new FreePicture(R.drawable.p20, R.drawable.pt20), new FreePicture(
                            R.drawable.p21, R.drawable.pt21), new FreePicture(R.drawable.p22, R.drawable.pt22),
                            new FreePicture(R.drawable.p23, R.drawable.pt23), new FreePicture(R.drawable.p24,
                                    R.drawable.pt24), new FreePicture(R.drawable.p25, R.drawable.pt25), new FreePicture(
                                    R.drawable.p26, R.drawable.pt26), new FreePicture(R.drawable.p27, R.drawable.pt27),
                                    new FreePicture(R.drawable.p28, R.drawable.pt28), new FreePicture(
                                            R.drawable.p29, R.drawable.pt29), new FreePicture(R.drawable.p30,
                                            R.drawable.pt30)

                    );
            effectCategories.add(tc);

            // second category
            tc = new ThumbnailCategory("secondCategory", R.drawable.pics_tab1);
            // The second category holds 20 pictures.
            tc.addThumbnails(new FreePicture(R.drawable.p31, R.drawable.pt31), new FreePicture(R.drawable.p32,
                    R.drawable.pt32), new FreePicture(R.drawable.p33, R.drawable.pt33), new FreePicture(R.drawable.p34,
                    R.drawable.pt34), new FreePicture(R.drawable.p35, R.drawable.pt35), new FreePicture(R.drawable.p36,
                    R.drawable.pt36), new FreePicture(R.drawable.p37, R.drawable.pt37), new FreePicture(R.drawable.p38,
                    R.drawable.pt38), new FreePicture(R.drawable.p39, R.drawable.pt39), new FreePicture(R.drawable.p40,
                    R.drawable.pt40), new FreePicture(R.drawable.p41, R.drawable.pt41), new FreePicture(
                    R.drawable.p72, R.drawable.pt42),
                    new FreePicture(R.drawable.p73, R.drawable.pt43), new FreePicture(R.drawable.p74,
                            R.drawable.pt44), new FreePicture(R.drawable.p75, R.drawable.pt45), new FreePicture(
                            R.drawable.p76, R.drawable.pt46), new FreePicture(R.drawable.p77, R.drawable.pt47),
                            new FreePicture(R.drawable.p78, R.drawable.pt48), new FreePicture(R.drawable.p79,
                            R.drawable.pt49), new FreePicture(R.drawable.p80, R.drawable.pt50)

                    );
            effectCategories.add(tc);

            // third category
            tc = new ThumbnailCategory("thirdCategory", R.drawable.pics_tab3);
            // The third category holds 33 pictures.
            tc.addThumbnails(new FreePicture(R.drawable.p81, R.drawable.pt51), new FreePicture(R.drawable.p82,
                    R.drawable.pt52), new FreePicture(R.drawable.p83, R.drawable.pt53), new FreePicture(R.drawable.p42,
                    R.drawable.pt54), new FreePicture(R.drawable.p43, R.drawable.pt55), new FreePicture(R.drawable.p44,
                    R.drawable.pt56), new FreePicture(R.drawable.p45, R.drawable.pt57), new FreePicture(R.drawable.p46,
                    R.drawable.pt58), new FreePicture(R.drawable.p47, R.drawable.pt59), new FreePicture(R.drawable.p48,
                    R.drawable.pt60), new FreePicture(R.drawable.p49, R.drawable.pt61), new FreePicture(
                    R.drawable.p50, R.drawable.pt62),
                    new FreePicture(R.drawable.p51, R.drawable.pt63), new FreePicture(R.drawable.p52,
                            R.drawable.pt64), new FreePicture(R.drawable.p53, R.drawable.pt65), new FreePicture(
                            R.drawable.p54, R.drawable.pt66), new FreePicture(R.drawable.p55, R.drawable.pt67),
                            new FreePicture(R.drawable.p56, R.drawable.pt68), new FreePicture(R.drawable.p57,
                            R.drawable.pt69), new FreePicture(R.drawable.p58, R.drawable.pt70), new FreePicture(
                            R.drawable.p59, R.drawable.pt71), new FreePicture(R.drawable.p60, R.drawable.pt72),
                            new FreePicture(R.drawable.p61, R.drawable.pt73), new FreePicture(R.drawable.p62,
                                    R.drawable.pt74), new FreePicture(R.drawable.p63, R.drawable.pt75), new FreePicture(
                                    R.drawable.p64, R.drawable.pt76), new FreePicture(R.drawable.p65, R.drawable.pt77),
                                    new FreePicture(R.drawable.p66, R.drawable.pt78), new FreePicture(
                                            R.drawable.p67, R.drawable.pt79), new FreePicture(R.drawable.p68,
                                            R.drawable.pt80), new FreePicture(R.drawable.p69, R.drawable.pt81),
                                            new FreePicture(R.drawable.p70, R.drawable.pt82),
                                            new FreePicture(R.drawable.p71, R.drawable.pt83)

                    );
            effectCategories.add(tc);

        }

        return effectCategories;
    }

    public static List<ThumbnailCategory> getModelsCategories(Context context) {

        // The context is used only while the list is built on the first call; later calls ignore
        // it.
        if (modelsCategories == null) {
            modelsCategories = new ArrayList<ThumbnailCategory>();

            ThumbnailCategory tc;

            // predefined models
            tc = new ThumbnailCategory("Predefined", R.drawable.scan_pics_tab0);
            // The only predefined model passes the same drawable for all three of its images.
            tc.addThumbnails(new FreePicturePair(R.drawable.iconboob, R.drawable.iconboob, R.drawable.iconboob));
            modelsCategories.add(tc);

            // my models (related to filesystem)
            tc = new ThumbnailCategory("My models", R.drawable.scan_pics_tab1);
            // Loads the user's saved models through PictureFilesManager and turns the list into an
            // array for the varargs addThumbnails.
            tc.addThumbnails(PictureFilesManager.getUserModels(context).toArray(new Thumbnail[0]));
            modelsCategories.add(tc);
        }

        return modelsCategories;
    }

    /**
     * Index 1 is the "My models" category added second in getModelsCategories.
     */
    public static void addUserModel(UserPicturePair model) {
        // If the list has not been built yet nothing is added here; the first call to
        // getModelsCategories builds that category from PictureFilesManager.getUserModels instead.
        if (modelsCategories != null) {
            modelsCategories.get(1).addThumbnails(model);
        }
    }

    /*
     * PRO VERSION
     */
    public static final String proVersionBuyID = "all";
    /**
     * Preference file that stores the pro-version flag, separate from the rating preferences.
     */
    public static final String PREFERENCES_NAME = "preferences";
    private static final String PRO_VERSION_BOUGHT_KEY = "pro_version";
    /**
     * Null means the preference has not been read yet; after that it mirrors the stored flag.
     */
    private static Boolean proVersionBought = null;

    /**
     * Checks whether or not the pro version of the app was bought.
     * 
     * @param context
     * 
     * @return True if the pro version is available, false otherwise.
     */
    public static boolean proVersionAvailable(Context context) {

        // The first call reads the stored flag, defaulting to false when none was written; later
        // calls return the cached value without touching preferences.
        if (proVersionBought == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            proVersionBought = preferences.getBoolean(PRO_VERSION_BOUGHT_KEY, false);
        }

        return proVersionBought;
    }

    /**
     * Sets whether or not the pro version of the app was bought.
     * 
     * @param context
     * @param isBought
     *            True if the pro version was bought, false otherwise.
     */
    public static void setProVersionAvailable(Context context, boolean isBought) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PRO_VERSION_BOUGHT_KEY, isBought);
        // commit writes synchronously, so the flag is stored before the cache below is updated and
        // the method returns.
        editor.commit();

        // Updating the cache keeps proVersionAvailable in step without re-reading preferences.
        proVersionBought = isBought;
    }

}
