/*
 * Shows a ScanView built from a dressed bitmap and a naked bitmap, and moves the view as the
 * device is tilted. Accelerometer and magnetometer listeners store their latest readings, and a
 * Handler runnable runs every 100 ms. It turns those readings into pitch and roll, compares them
 * with a calibrated neutral pose, and moves the view by movingSpeed. Sensors and the runnable
 * start in onResume and stop in onPause, and the activity finishes if either sensor is missing.
 * The calibration dialog saves the current angles as the neutral pose, and the speed dialog sets
 * movingSpeed from a seek bar.
 */
package com.belnebex.bizo.tattoo.two;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.List;

public class ScanActivity extends PicsActivity {
  /**
   * A seek bar value from 0 to 100; progressToSpeed turns the default into 0.04.
   */
  private static final int DEFAULT_SPEED_PROGRESS = 40;

  private static final int SPEED_DIALOG_ID = 10002;
  private static final int CALIBRATION_DIALOG_ID = 10003;
	/**
	 * Static, so it is shared by all instances; it is reassigned in each onCreate.
	 */
	private static SensorManager sensorManager;
	private boolean accRunning;
	private boolean magneticRunning;
	private float[] accValues;
	private float[] magneticValues;
	/**
	 * Reused buffers: a 3x3 rotation matrix, and the azimuth, pitch and roll results in radians.
	 */
	private float[] rotationMatrix = new float[9];
	private float[] orientationMatrix = new float[3];
	private float azimuth, pitch, roll;
	/**
	 * Neutral angles loaded by loadDefaultAccPos; the runnable compares only pitch and roll
	 * against them.
	 */
	private float defaultAzimuth, defaultPitch, defaultRoll;
	//Zmienna trzymajaca info o reklamie
	private int czyReklama = 0;

	private ScanView scanView;
	private float movingSpeed;
	private ImageView speedView;
	private ImageView pictureView;
	private ImageView calibrationView;

	private Handler handler = new Handler();
  private int defaultOrientation;

  /**
   * Returns the current display rotation, one of the Surface.ROTATION_ constants, which the
   * runnable uses to choose how tilt maps onto the screen axes.
   */
  private int getDeviceDefaultOrientation() {
    WindowManager windowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);

    getResources().getConfiguration();

    int rotation = windowManager.getDefaultDisplay().getRotation();

    Log.d("rotation", "" + rotation);
    return rotation;
  }

	private Runnable orientationRunnable = new Runnable() {
		@Override
		public void run() {
			// Until both sensors have reported at least once, nothing moves, but the runnable
			// still reschedules itself.
			if ((accValues != null) && (magneticValues != null)) {
				SensorManager.getRotationMatrix(rotationMatrix, null, accValues, magneticValues);
				SensorManager.getOrientation(rotationMatrix, orientationMatrix);
				
				// Orientation angles in radians, not accelerometer readings.
				azimuth = orientationMatrix[0];
				pitch = orientationMatrix[1];
				roll = orientationMatrix[2];

        float dx = 0;
        float dy = 0;

        // Dead zones of 0.1 rad for pitch and 0.2 rad for roll around the neutral pose. For
        // example, with defaultPitch 0 and a pitch of 0.15, dx becomes -movingSpeed (-0.04 at the
        // default speed).
        if (pitch > defaultPitch + 0.1) {
          dx = -movingSpeed;
        } else if (pitch < defaultPitch - 0.1) {
          dx = movingSpeed;
        }
        if (roll > defaultRoll + 0.2) {
          dy = -movingSpeed;
        } else if (roll < defaultRoll - 0.2) {
          dy = movingSpeed;
        }
        // In the 90 and 270 rotations the offsets are passed as they are; otherwise the x move is
        // -dy and the y move is dx, so the axes are swapped to follow the screen.
        if (defaultOrientation == Surface.ROTATION_90 || defaultOrientation == Surface.ROTATION_270) {
          scanView.move(dx, dy);
        } else {
          scanView.move(-dy, dx);
        }
			}
			
			// Reschedules itself every 100 ms on the main thread; onPause must remove it, or it
			// keeps running after the activity is hidden.
			handler.postDelayed(this, 100);
		}
	};

	private SensorEventListener accSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Keeps a reference to the event's values array; the listener is registered without a
			// handler, so it runs on the main thread, the same thread as the runnable.
			accValues = event.values;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private SensorEventListener magneticSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			magneticValues = event.values; 
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onPicClicked(Thumbnail thumbnail, boolean isUnlocked) {
		// Clicks on locked thumbnails are ignored here.
		if (isUnlocked) {
		  loadImages(thumbnail);
		}
	}

  @Override
  protected List<ThumbnailCategory> getThumbnailCategories() {
    return Consts.getModelsCategories(this);
  }

  /**
   * Maps progress 0 to 100 onto a move of 0.0 to 0.1 per 100 ms tick.
   */
  private float progressToSpeed(int progress) {
    return progress / 1000.0f;
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle params) {
    switch (id) {
      case SPEED_DIALOG_ID:
        final SeekBar speedSeekbar = new SeekBar(this);
        speedSeekbar.setMax(100);
        speedSeekbar.setProgress(DEFAULT_SPEED_PROGRESS);
        // Converts 10 dp of padding to pixels for the current screen density.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        speedSeekbar.setPadding(padding, padding, padding, padding);
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            movingSpeed = progressToSpeed(speedSeekbar.getProgress());
          }
        });
        AlertDialog speedDialog = new AlertDialog.Builder(this)
          .setTitle(R.string.scan_speed_title)
          .setPositiveButton(android.R.string.ok, null)
          .create();
        LinearLayout speedLayout = new LinearLayout(this);
        speedLayout.setGravity(Gravity.CENTER);
        // The seek bar is half the screen width wide.
        speedLayout.addView(speedSeekbar, getResources().getDisplayMetrics().widthPixels / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
        speedDialog.setView(speedLayout);
        return speedDialog;
      case CALIBRATION_DIALOG_ID:
        AlertDialog calibrationDialog = new AlertDialog.Builder(this)
          .setTitle(R.string.scan_calibration_title)
          .setMessage(R.string.scan_calibration_message)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Stores the current angles as the new neutral pose, then reloads them so the
              // runnable uses them from its next tick; if no sensor reading has arrived yet, the
              // stored angles are the field defaults of 0.
              DefaultAccPos.setPos(getApplicationContext(), azimuth, pitch, roll);
              loadDefaultAccPos();
            }
          })
          .setNegativeButton(android.R.string.cancel, null)
          .create();
        return calibrationDialog;
    }
    return super.onCreateDialog(id, params);
  }

  @Override
  protected void onTaskComplete(TaskResult result) {
    super.onTaskComplete(result);
    // Only a successful image load refreshes the view; other tasks leave it unchanged.
    if (currentTask instanceof LoadImageTask && result.isSuccessful()) {
      initScanView();
    }
  }

  private void initScanView() {
    Bitmap dressedBitmap = getDressedBitmap();
    Bitmap nakedBitmap = getNakedBitmap();
    if (dressedBitmap != null && nakedBitmap != null) {
      scanView.setBitmaps(dressedBitmap, nakedBitmap);
    }
  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// scanView must be found before any path reaches initScanView, which dereferences it.
		setContentView(R.layout.scan_activity);
    scanView = (ScanView) findViewById(R.id.scan_image);
    super.onCreate(savedInstanceState);
    // Shows any bitmaps the app already holds; if either one is null, the view is left unchanged.
    initScanView();
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		speedView = (ImageView) findViewById(R.id.scan_speed);
		speedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(SPEED_DIALOG_ID);
			}
		});
		
		pictureView = (ImageView) findViewById(R.id.scan_pic);
		pictureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPicsDialog();
			}
		});
		
		calibrationView = (ImageView) findViewById(R.id.scan_calibration);
		calibrationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(CALIBRATION_DIALOG_ID);
			}
		});
		
		movingSpeed = progressToSpeed(DEFAULT_SPEED_PROGRESS);

    // On first use the calibration dialog is shown, but the stored defaults are still loaded right
    // away, so the runnable has values to compare against.
    if (!DefaultAccPos.isInitialized(this)) {
      showDialog(CALIBRATION_DIALOG_ID);
    }
    loadDefaultAccPos();

    // The rotation is read only once, when the activity is created.
    defaultOrientation = getDeviceDefaultOrientation();
	}

  private void loadDefaultAccPos() {
    defaultAzimuth = DefaultAccPos.getX(this);
    defaultPitch = DefaultAccPos.getY(this);
    defaultRoll = DefaultAccPos.getZ(this);
  }

  @Override
	public void onDestroy() {
    ((TattooApp) getApplication()).restoreLoadable();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flags make sure only listeners that were actually registered get unregistered.
		if (accRunning) {
			sensorManager.unregisterListener(accSensorEventListener);
			accRunning = false;
		}
		if (magneticRunning) {
			sensorManager.unregisterListener(magneticSensorEventListener);
			magneticRunning = false;
		}
		handler.removeCallbacks(orientationRunnable);
	}
	
	@Override
	public void onBackPressed() {
		czyReklama = 1;
		super.onBackPressed();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		boolean canStart = true;
		
		// Uses the first sensor of each type; if either type is missing, the activity shows a
		// toast and finishes without starting the runnable.
		List<Sensor> accSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (accSensors.size() > 0) {
			sensorManager.registerListener(accSensorEventListener, accSensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			accRunning = true;
		} else {
			accRunning = false;
			canStart = false;
		}
		
		List<Sensor> magneticSensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		if (magneticSensors.size() > 0) {
			sensorManager.registerListener(magneticSensorEventListener, magneticSensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			magneticRunning = true;
		} else {
			magneticRunning = false;
			canStart = false;
		}
		
		if (canStart) {
			// The first orientation tick runs 100 ms after resume, which gives the sensors time to
			// deliver initial readings.
			handler.postDelayed(orientationRunnable, 100);
		} else {
			Toast.makeText(ScanActivity.this, "We are sorry, your device is incompatible with this application", Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
