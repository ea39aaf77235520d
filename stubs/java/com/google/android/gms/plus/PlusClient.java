// Stand-in for Google+'s PlusClient (not served by any registry here): only the type is used.
package com.google.android.gms.plus;

public class PlusClient {
}
