/*
 * Sets up app-wide state when the process starts: it applies the stored language (Arabic,
 * otherwise English), creates shared static lists that activities read and write, fills fixed name
 * lists, and registers a receiver for upload events. Photos are sent one at a time from
 * uploadQueue, which holds file paths. uploadPhoto scales the entry at uploadIndex, overwrites
 * that file with a JPEG, starts a multipart request and advances the index. The receiver's
 * completion callback then starts the next entry and marks the final one with isLast "1". Errors
 * reset both uploadIndex and the queue, ending the chain.
 */
package com.ellalia.android.ellalia;

import ae.ellalia.android.R;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.alexbbb.uploadservice.MultipartUploadRequest;
import com.alexbbb.uploadservice.UploadNotificationConfig;
import com.alexbbb.uploadservice.UploadService;
import com.alexbbb.uploadservice.UploadServiceBroadcastReceiver;
import com.ellalia.android.ellalia.equipment.EquipmentRequest;
import com.ellalia.android.ellalia.interpreter.InterpreterRequest;
import com.ellalia.android.ellalia.offer.OfferItem;
import com.ellalia.android.ellalia.training.TrainingRequest;
import com.ellalia.android.ellalia.translation.TranslationRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/*  Here we can create global contants for this app. */
@ReportsCrashes(formUri = "https://collector.tracepot.com/YOUR_TRACEPOT_ID", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
public class STApplication extends Application {
	
    /* all arrays are global to be saved between activities and retrieved anytime afterwards */
	public static ArrayList<String> activeCountryIds;
	/**
	 * These lists start as null and are created only in onCreate, so they must not be read before
	 * the application has been created.
	 */
	public static ArrayList<String> activeCountryNames;
	public static ArrayList<String> activeLanguageIds;
	public static ArrayList<String> activeLanguageNames;
	public static ArrayList<InterpreterRequest> newInterpreterRequests;
	public static ArrayList<InterpreterRequest> rejectedInterpreterRequests;
	public static ArrayList<InterpreterRequest> approvedInterpreterRequests;
	/**
	 * Unlike the other equipment lists, this one is created when the class loads and is not
	 * replaced in onCreate.
	 */
	public static ArrayList<EquipmentRequest> equipmentItems = new ArrayList<EquipmentRequest>();
	public static ArrayList<EquipmentRequest> newEquipmentRequests;
	public static ArrayList<EquipmentRequest> approvedEquipmentRequests;
	public static ArrayList<EquipmentRequest> rejectedEquipmentRequests;
	public static ArrayList<TrainingRequest> openTrainingRequests = new ArrayList<TrainingRequest>();
	public static ArrayList<TrainingRequest> acceptedTrainingRequests = new ArrayList<TrainingRequest>();
	public static ArrayList<TrainingRequest> returnedTrainingRequests = new ArrayList<TrainingRequest>();
	public static ArrayList<TranslationRequest> rejectedRequests = new ArrayList<TranslationRequest>();
	public static ArrayList<TranslationRequest> acceptedRequests = new ArrayList<TranslationRequest>();
	public static ArrayList<TranslationRequest> inProgressRequests = new ArrayList<TranslationRequest>();
	public static ArrayList<TranslationRequest> reviewedRequests = new ArrayList<TranslationRequest>();
	public static ArrayList<TranslationRequest> completedRequests = new ArrayList<TranslationRequest>();
	/**
	 * Holds local file paths that are read by position through uploadIndex; it is emptied when a
	 * chain finishes or fails.
	 */
	public static ArrayList<String> uploadQueue = new ArrayList<String>();
	public static ArrayList<OfferItem> offers = new ArrayList<OfferItem>();
	/**
	 * The name lists below get their entries appended in onCreate in a fixed order, so a position
	 * in a list is stable for the life of the process.
	 */
	public static ArrayList<String> languageNames = new ArrayList<String>();
	public static ArrayList<String> countryNames = new ArrayList<String>();
	public static ArrayList<String> eventTypeNames = new ArrayList<String>();
	public static ArrayList<String> specialtyNames = new ArrayList<String>();
	public static ArrayList<String> courseNames = new ArrayList<String>();
	public static ArrayList<String> interpretingModeNames = new ArrayList<String>();
	public static ArrayList<String> monthNames = new ArrayList<String>();
	/**
	 * Both maps are created empty in onCreate; nothing in this class puts entries into them.
	 */
	public static HashMap<String, String> languageIdsByName;
	public static HashMap<String, String> countryIdsByName;
	/**
	 * Assigned in onCreate; it supplies the stored language choice.
	 */
	AppPreferences userSession;

	/* Upload Service Variables */
	private int currentUploadId = 0;
	/**
	 * Position in uploadQueue of the next photo to send; currentUploadId is sent as the "id"
	 * parameter of every request in the chain.
	 */
	private int uploadIndex = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// ACRA is set up before anything else, so failures later in startup can be reported with
		// the toast text configured above.
		ACRA.init(this);

		userSession = new AppPreferences(this);
		
		// With no stored value, or any value other than "ar" (case ignored), the app runs in
		// English.
		String languageCode = "en";

		if (userSession.getLocalLanguage() != null) {
			if (userSession.getLocalLanguage().equalsIgnoreCase("ar")) {
				languageCode = "ar";
			} else {
				languageCode = "en";
			}
		}
		
		// The default locale affects formatting, while updating the base context's resources makes
		// resource strings load in the chosen language.
		Locale myLocale = new Locale(languageCode);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

        /* Initialize all global arrays */
		activeCountryIds = new ArrayList<String>();
		activeCountryNames = new ArrayList<String>();
		activeLanguageIds = new ArrayList<String>();
		activeLanguageNames = new ArrayList<String>();
		newInterpreterRequests = new ArrayList<InterpreterRequest>();
		rejectedInterpreterRequests = new ArrayList<InterpreterRequest>();
		approvedInterpreterRequests = new ArrayList<InterpreterRequest>();
		newEquipmentRequests = new ArrayList<EquipmentRequest>();
		approvedEquipmentRequests = new ArrayList<EquipmentRequest>();
		rejectedEquipmentRequests = new ArrayList<EquipmentRequest>();
		// Created empty here, so callers that look up an id by name get null until the maps are
		// filled.
		languageIdsByName = new HashMap<String, String>();
		countryIdsByName = new HashMap<String, String>();

		// Appending means index 0 is English and index 1 is Arabic, and so on in this order.
		languageNames.add("English");
		languageNames.add("Arabic");
		languageNames.add("German");
		languageNames.add("Spanish");
		languageNames.add("Persian");
		languageNames.add("French");
		languageNames.add("Italian");
		languageNames.add("Korean");
		languageNames.add("Russian");
		languageNames.add("Turkish");
		languageNames.add("Urdu");
		languageNames.add("Chinese");
		
		countryNames.add("Bahrain");
		countryNames.add("Egypt");
		countryNames.add("Iran (Islamic Republic of)");
		countryNames.add("Kuwait");
		countryNames.add("Oman");
		countryNames.add("Qatar");
		countryNames.add("Saudi Arabia");
		countryNames.add("Turkey");
		countryNames.add("United Arab Emirates");
		
		eventTypeNames.add("Conference");
		eventTypeNames.add("Seminar");
		eventTypeNames.add("Workshop");
		eventTypeNames.add("Forum");
		eventTypeNames.add("Training course");
		
		specialtyNames.add("Medical");
		specialtyNames.add("Educational");
		specialtyNames.add("Legal");
		specialtyNames.add("General");
		specialtyNames.add("Others");
		
		courseNames.add("Legal translation");
		courseNames.add("Media Translation");
		courseNames.add("UN Translation");
		courseNames.add("Academic Writing");
		courseNames.add("Arabic for non-Arabic Speakers");
		courseNames.add("Interpreting level 1");
		courseNames.add("Interpreting level 2");
		courseNames.add("Interpreting level 3");
		
		interpretingModeNames.add("Simultaneous");
		interpretingModeNames.add("Translation");
		interpretingModeNames.add("Consecutive");
		interpretingModeNames.add("Whisper Translation");
		
		// Month positions run from 0 for January to 11 for December.
		monthNames.add("January");
		monthNames.add("February");
		monthNames.add("March");
		monthNames.add("April");
		monthNames.add("May");
		monthNames.add("June");
		monthNames.add("July");
		monthNames.add("August");
		monthNames.add("September");
		monthNames.add("October");
		monthNames.add("November");
		monthNames.add("December");

        /* Initialize and register the Upload Service */
		UploadService.NAMESPACE = "ae.ellalia.android";
		// The namespace is set first, then the receiver is registered on the application, so its
		// callbacks cover uploads started from any screen until onTerminate unregisters it.
		uploadReceiver.register(this);
	}
	/* Upload */
	private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {

		/*Keep track of all the progress. Log the progress in LogCat */
		@Override
		public void onProgress(final String uploadId, final int progress) {
			Log.i("AndroidUploadService", "The progress of the upload with ID "
					+ uploadId + " is: " + progress);
		}
		/* Keep track of bytes uploaded per photo*/
		@Override
		public void onProgress(String uploadId, long uploadedBytes, long totalBytes) {
			// Per-photo byte counts are only logged; they do not change any state.
			Log.i("AndroidUploadService", "Upload with ID " + uploadId
					+ " uploaded bytes: " + uploadedBytes + ", total: "
					+ totalBytes);
		}
		/* Log any errors occured while uploading; the chain stops, so the next batch starts afresh */
		@Override
		public void onError(String uploadId, Exception exception) {
			Log.e("AndroidUploadService",
					"Error in upload with ID: " + uploadId + ". "
							+ exception.getLocalizedMessage(), exception);
			// Clearing the queue means the remaining photos must be queued again before another
			// chain can start.
			uploadIndex = 0;
			uploadQueue.clear();
		}

		/* Get message once a photo is uploaded successfully */
		@Override
		public void onCompleted(String uploadId, int serverResponseCode,
				String serverResponseMessage) {
			Log.i("AndroidUploadService", "Upload with ID " + uploadId
					+ " has been completed with HTTP " + serverResponseCode
					+ ". Response from server: " + serverResponseMessage);
			// Upload the next photo in the upload queue.
			if (uploadIndex < uploadQueue.size() - 1) {
				// Example with three queued paths: the first photo is sent, so uploadIndex is 1.
				// Because 1 < 2, entry 1 goes next with isLast "0" and the index becomes 2.
				uploadPhoto(getApplicationContext(), currentUploadId, ""
						+ uploadIndex, "0");
			} else if (uploadIndex == uploadQueue.size() - 1) {
				// Continuing the example, 2 equals size minus 1, so entry 2 is sent with isLast
				// "1" and the index becomes 3.
				uploadPhoto(getApplicationContext(), currentUploadId, ""
						+ uploadIndex, "1");
			} else {
				// When the index has passed the last entry (3 in the example), the chain is over
				// and the state is reset for the next batch.
				uploadIndex = 0;
				uploadQueue.clear();
			}
		}

	};

	/* Upload Service Method - uploads a photo from the upload queue to the server using a background service */
	public void uploadPhoto(Context context, int id, String index,
			String isLast) {
		// This is stored so that onCompleted can pass the same id to every follow-on photo.
		currentUploadId = id;
		// Each photo gets its own random request id, which the receiver callbacks report back.
		String uploadId = UUID.randomUUID().toString();
		String url = AppConfig.baseUrl + AppConfig.translationUploadPath;
		// Used only for the notification text, as in "2/3" for index "1" with three queued. The
		// call sits before the try, so a non-numeric index throws to the caller and does not reset
		// the queue.
		int photoCount = Integer.parseInt(index) + 1;
		try {
			// The scaled JPEG is written over the file at the queued path, and only the entry at
			// uploadIndex is sent; the index argument only labels the request and notification.
			// uploadIndex advances only if the request is built and started without throwing, so a
			// failure here means no completion callback: the chain stops and the queue is reset.
			String uploadBitmapPath = saveBitmapAsJpeg(loadScaledBitmap(uploadQueue.get(uploadIndex)), uploadQueue.get(uploadIndex));
			// The request carries a WSSE header built from the stored email and password, plus id,
			// index and isLast parameters. It allows one retry and keeps the notification after
			// success.
			new MultipartUploadRequest(context, uploadId, url)
					.addFileToUpload(uploadBitmapPath, "photo",
							"ST" + uploadIndex, "JPEG")
					.addHeader("X-WSSE", AppConfig.computeWsseHeader(
							new AppPreferences(getApplicationContext())
									.getUserEmail(),
							new AppPreferences(getApplicationContext())
									.getPassword()))
					.addParameter("id", "" + currentUploadId).addParameter("index", index)
					.addParameter("isLast", isLast)
					.setNotificationConfig(new UploadNotificationConfig()
							.setInProgressMessage(getString(R.string.send) + " "
									+ photoCount + "/"
									+ uploadQueue.size())
							.setTitle(getString(R.string.file_upload))
                            .setCompletedMessage(getString(R.string.successful_upload))
                            .setErrorMessage(getString(R.string.error_upload))
							.setIcon(R.drawable.notification_st)
							.setAutoClearOnSuccess(false)).setMaxRetries(1).startUpload();
			uploadIndex++;
		} catch (Exception exc) {
			Log.e("AndroidUploadService", exc.getMessage(), exc);
			// On failure nothing was started, so no callback will continue the chain; resetting
			// here ends it.
			uploadIndex = 0;
			uploadQueue.clear();
		}

	}
	/**
	 * Always returns the path it was given, whether or not the file was rewritten, so the upload
	 * goes ahead with whatever is at that path.
	 */
	private String saveBitmapAsJpeg(Bitmap bitmap, String path) {
		File jpegFile = new File(path);
		// A photo that could not be loaded or compressed is left as it is, not emptied by opening
		// the stream: the JPEG is made in memory before the file is opened.
		if (bitmap == null)
			return path;
        OutputStream stream = null;
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Compresses at JPEG quality 85 into memory; if compression fails, the original file
            // is left untouched.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg))
                return path;
            // Opening the stream truncates the original photo, which is replaced by the scaled
            // JPEG.
            stream = new FileOutputStream(jpegFile);
            jpeg.writeTo(stream);
            stream.flush();
            stream.close();
            // Also adds the written JPEG to the MediaStore image collection. An exception from
            // this step is printed but leaves the rewritten file in place.
            MediaStore.Images.Media.insertImage(getContentResolver(), jpegFile.getAbsolutePath(), jpegFile.getName(), jpegFile.getName());

        }catch(Exception ex){
            ex.printStackTrace();
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException ignored) {
            }
        }
		return path;
	}
    /**
     * Decodes the photo in two passes, first reading its size and then decoding a subsampled copy,
     * and resizes that copy to fit inside 768 by 1024 with its aspect ratio kept. Any exception,
     * including a stream that cannot be decoded, gives null.
     */
    private Bitmap loadScaledBitmap(String path) {
        Bitmap bitmap = null;
        try {
            File f = new File(path);
            Uri uri = Uri.fromFile(f);
            Log.d("uri form asymc ", "" + uri);

            InputStream in = getApplicationContext().getContentResolver().openInputStream(uri);

            //Decode image size only
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            int width = o.outWidth;
            int height = o.outHeight;

            // Calculate Samplesize
            InputStream in2 = getApplicationContext().getContentResolver().openInputStream(uri);

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // Example: 3000x4000 gives max(3, 3) = 3, which BitmapFactory rounds down to a power
            // of two, so the photo decodes at 1500x2000. Photos no larger than 768x1024 give 0,
            // which the decoder treats as 1.
            o2.inSampleSize = Math.max(width / 768, height / 1024);

            Bitmap decoded = BitmapFactory.decodeStream(in2, null, o2);

            Matrix matrix = new Matrix();
            // CENTER picks the single scale that fits the whole image inside the box. For
            // 1500x2000 that is min(768/1500, 1024/2000) = 0.512, giving 768x1024. A 1000x750
            // landscape gets 0.768 and becomes 768x576, and small images are scaled up.
            matrix.setRectToRect(new RectF(0f, 0f, decoded.getWidth(), decoded.getHeight()), new RectF(0f, 0f, 768, 1024), Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            matrix.getValues(values);
            // The X and Y scales are equal under CENTER; casting to int truncates fractional
            // pixels.
            bitmap = Bitmap.createScaledBitmap(decoded, (int) (decoded.getWidth() * values[Matrix.MSCALE_X]), (int) (decoded.getHeight() * values[Matrix.MSCALE_Y]), true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;

    }

    @Override
	public void onTerminate() {
		super.onTerminate();
		// Pairs with the register call in onCreate.
		uploadReceiver.unregister(this);
	}
	

}
