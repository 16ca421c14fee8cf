/*
 * Lets the user go through a list of page image files one at a time, cropping and rotating each,
 * choosing one of six effects and tuning contrast, brightness and detail before the page is
 * written. onCreate posts a SaveTask in loading mode, which only decodes the first page through
 * loadNextImage. Accepting runs SaveTask again to crop the page on screen with DocumentDetector
 * and load the next one, while the delete dialog removes the page and loads the next one on the UI
 * thread. Once a page is loaded, fileIndex sits one past it, adjustments carries the effect and
 * slider values into cropImage, and pageStore carries the settings on to the following page. When
 * loadNextImage finds no further page or cannot decode one, the failed flag makes the post-load
 * step finish the activity. Effects 4 and 5 run in EffectTask off the UI thread, while effects 0
 * to 3 and the slider preview are computed on it.
 */
package com.ellalia.android.ellalia.CameraComponent.Enhancer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ae.ellalia.android.R;

import com.ellalia.android.ellalia.CameraComponent.ExifHelper;
import com.ellalia.android.ellalia.CameraComponent.ImageSampler;
import com.ellalia.android.ellalia.CameraComponent.CameraSettings;
import com.ellalia.android.ellalia.CameraComponent.quickaction.AdjustItem;
import com.ellalia.android.ellalia.CameraComponent.quickaction.EffectItem;
import com.ellalia.android.ellalia.CameraComponent.quickaction.ItemGroup;
import com.ellalia.android.ellalia.CameraComponent.quickaction.ItemGroup.OnItemSelectedListener;
import com.ellalia.android.ellalia.STApplication;
import com.galmetor.sds.document.library.DocumentDetector;
import com.galmetor.sds.document.library.ImageEnhancer;

import java.io.File;


public class PageEnhancerActivity extends AppCompatActivity implements View.OnClickListener {
	
	private String logTag = "ImageEnahncerDialog";
	
	/**
	 * Decoded, downscaled and rotated bitmap of the page being edited; effects 0 to 3 and the
	 * black-and-white tasks are computed from it.
	 */
	private Bitmap originalBitmap;
	/**
	 * Target of the slider preview: applyAdjustments replaces it with addDetails' output and then
	 * draws contrast and brightness back into it through the shared canvas.
	 */
	private Bitmap resultBitmap;
	private ImageEnhancer imageEnhancer;
	/**
	 * Effect whose button is currently highlighted; updateEffectButtons uses it to restore the old
	 * icon before highlighting the new one.
	 */
	private int currentEffect;
	/**
	 * Values handed to cropImage when a page is saved: index 0 is the effect number, 1 contrast, 2
	 * brightness and 3 detail, each slider value being copied in when a drag ends. It is reset to
	 * zeros for every newly loaded page.
	 */
	private int[] adjustments;
	
	private Handler handler = new Handler();
	
	private ProgressDialog progressDialog;
	private ItemGroup effectsGroup;
	private ImageCropper imageCropper;
	private ImageView rotateLeftButton;
	private ImageView expandButton;
	private ItemGroup adjustGroup;
	private SeekBar contrastBar;
	private SeekBar brightnessBar;
	private SeekBar detailBar;
	private String contrastLabel;
	private String brightnessLabel;
	private String detailLabel;
	private int contrastValue;
	private int brightnessValue;
	private int detailValue;
	private int pageId = -1;
	private DocumentDetector documentDetector;
	/**
	 * Holds the slider positions and effect from the last accepted or deleted page, so the next
	 * page opens with the same settings.
	 */
	private CameraSettings pageStore;
	/**
	 * Page files to process in order; a deleted page's entry becomes the empty string, which
	 * loadNextImage skips and deleteImageFiles ignores.
	 */
	private String[] imagePaths;
	/**
	 * Set when the next page cannot be decoded, memory runs out, or no page is left; with loading
	 * false it makes the post-load step finish the activity instead of showing a page.
	 */
	private boolean failed;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Index one past the page on screen, since loadNextImage increments it while reading that
	 * page's orientation; imagePaths[fileIndex - 1] is therefore the current page everywhere else.
	 */
	private int fileIndex;
	/**
	 * Crop preset toggled by the expand button between 0 and 1, and reset to 0 when a new page is
	 * shown.
	 */
	private int expandState = 0;
	private AlertDialog discardDialog;
	private boolean addFromGallery;
	private Canvas canvas;
	private Paint paint;
	/**
	 * Taken from the REPROCESS extra. With 0, a copy goes to an original folder, the page is
	 * cropped in place, and back asks before discarding. Any other value crops from the given path
	 * into that path with original/ removed, and back simply cancels.
	 */
	private int reprocessMode = 0;
	private ImageCropper.CropPoint[] cropRectangle;
	private ImageView deleteButton;
	private AlertDialog deleteDialog;
	private RelativeLayout quickActionBar;
	private RelativeLayout seekBarActionBar;
	/**
	 * Effect last applied by applyEffect; this is what gets stored in pageStore, while
	 * currentEffect tracks the highlighted button.
	 */
	private int effectType;
	/**
	 * Raised before loading or saving a page and flipped back by resetEditingState, which enables
	 * the expand button only when it ends up false.
	 */
	public static boolean processing;
	/**
	 * True while the first page is being loaded from onCreate; SaveTask skips saving in that
	 * state, so only loadNextImage runs.
	 */
	private boolean loading;
	/**
	 * EXIF orientation of the current page, used to rotate the preview and added to the cropper's
	 * own rotation when the file is cropped.
	 */
	private int orientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_enhancer);

		setupActionBar();
		
		failed = false;
		addFromGallery = false;
		
		paint = new Paint();
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		imageCropper = (ImageCropper)findViewById(R.id.imageCropper);
		quickActionBar = (RelativeLayout)findViewById(R.id.quickaction);
		seekBarActionBar = (RelativeLayout)findViewById(R.id.seekbar_quickaction);
		rotateLeftButton = (ImageView)findViewById(R.id.rotateLeftBtn);
		deleteButton = (ImageView)findViewById(R.id.unCropBtn);
		expandButton = (ImageView)findViewById(R.id.expand);
		
		rotateLeftButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		expandButton.setOnClickListener(this);

		documentDetector = DocumentDetector.getInstance();
		imageEnhancer = ImageEnhancer.getInstance();
		pageStore = new CameraSettings(this);
		
		// The labels must be built before initAdjustControls, which puts the contrast label on the
		// first adjust item; the slider listeners also read them on every change.
		contrastLabel = getResources().getString(R.string.effects_contrast) + " ";
		brightnessLabel = getResources().getString(R.string.effects_brightness) + " ";
		detailLabel = getResources().getString(R.string.effects_details) + " ";
		
		initEffectButtons();
		initAdjustControls();

		// Discard dialog, shown by back in fresh-capture mode: OK deletes every remaining page
		// along with its copy in the original folder, returns result code 6 and finishes; Cancel
		// only closes it.
		AlertDialog.Builder discardDialogBuilder = new AlertDialog.Builder(this);
		discardDialogBuilder.setTitle(R.string.DeleteDialogTitle)
			.setMessage(R.string.dialog_confirm)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					imageCropper.clearCropWarning();
					
					deleteImageFiles();
					
					setResult(6);
					
					originalBitmap.recycle();
					
					if (resultBitmap != null)
						resultBitmap.recycle();

					PageEnhancerActivity.this.finish();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});	
		
		discardDialog = discardDialogBuilder.create();
		
		// Delete dialog opened by the unCropBtn button; Cancel only closes it.
		AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(this);
		deleteDialogBuilder.setTitle(R.string.DeleteDialogTitle)
			.setMessage(this.getString(R.string.do_you_want_to_delete_item))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("delete ","delete");


					// This path deletes the page instead of writing it, marks its path empty and
					// stores the current settings. It then moves on to the next image, calling
					// loadNextImage on the UI thread.
					processing = true;
					// The settings are stored only when the crop is valid; with an invalid crop
					// the toast is shown, yet the page below is still deleted and the next one
					// loaded.
					if(imageCropper.isCropValid()) {
						

						rotateLeftButton.setEnabled(false);
						expandButton.setEnabled(false);

						pageStore.setContrast(contrastBar.getProgress());
						pageStore.setBrightness(brightnessBar.getProgress());
						pageStore.setDetail(detailBar.getProgress());
						pageStore.setEffectType(effectType);
					}
					else {
						Toast toast = Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.CropFail),
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

					// fileIndex - 1 is the page on screen; blanking its path makes loadNextImage
					// and deleteImageFiles pass over it.
					new File(imagePaths[fileIndex - 1]).delete();
					imagePaths[fileIndex - 1] = "";
					// Runs here on the UI thread, so the runOnUiThread block for an undecodable
					// page executes at once and failed is already set for the check below.
					loadNextImage();
					// No further page, or a failed decode, ends the activity and marks the store
					// cancelled; otherwise the next page is shown as in SaveTask.onPostExecute,
					// here also re-enabling the expand button and restoring the delete icon.
					if(!loading && failed) {
						
						PageEnhancerActivity.this.finish();
						
						pageStore.setCancelled(true);
						
						if(originalBitmap != null)
							originalBitmap.recycle();

						if (resultBitmap != null)
							resultBitmap.recycle();

					}
					else {
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								applyCrop();
								applyEffect(pageStore.getEffectType());
								try {
									progressDialog.dismiss();
								} catch (Exception e) {
									 Log.d("DocumentEnhancerActiv", "View not attached");
								}
								loading = false;
								rotateLeftButton.setEnabled(true);
								expandButton.setEnabled(true);
								expandState = 0;
								expandButton.setImageResource(R.drawable.btn_uncrop);
								deleteButton.setImageResource(R.drawable.delete);

								contrastBar.setProgress(pageStore.getContrast());
								brightnessBar.setProgress(pageStore.getBrightness());
								detailBar.setProgress(pageStore.getDetail());
								adjustments[1] = contrastValue;
								adjustments[2] = brightnessValue;
								adjustments[3] = detailValue;

								resetEditingState();
							}
						}, 0);
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});	
		deleteDialog = deleteDialogBuilder.create();

		// Without extras nothing is loaded. With them, the screen size bounds decoding in
		// loadNextImage and the first page is loaded by SaveTask in loading mode.
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			imagePaths = extras.getStringArray("IMAGES");
			reprocessMode = extras.getInt("REPROCESS");
			pageId = extras.getInt("PAGE_ID", -1);
			addFromGallery = extras.getBoolean("add from gallery", false);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;
			
			Log.d("DocumentEnhancerActiv", "width: " + screenWidth);
			Log.d("DocumentEnhancerActiv", "Height: " + screenHeight);
			
			processing = true;
			
			progressDialog = ProgressDialog.show(this, null, null);
			
			progressDialog.setContentView(R.layout.progress_dialog_fragment);

			TextView txt = (TextView)progressDialog.findViewById(R.id.txtWarning);

			txt.setTextSize(15);
			txt.setTextColor(Color.BLUE);
			
			rotateLeftButton.setEnabled(false);
			expandButton.setEnabled(false);

			loading = true;
			// The first page is decoded off the UI thread after a 500 ms delay; loading stays true
			// until the restore step posted by SaveTask.onPostExecute clears it.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					new SaveTask().execute();
				}
			}, 500);
		}
	}
	
	/**
	 * Closes any open panels and dialogs. In fresh-capture mode it then asks before discarding all
	 * pages; when reprocessing it returns RESULT_CANCELED and finishes without touching any files.
	 */
	@Override
	public void onBackPressed() {

		adjustGroup.hide();
		effectsGroup.hide();
		progressDialog.dismiss();
		discardDialog.dismiss();

		Intent resultIntent = new Intent();

		if(reprocessMode == 0)
			discardDialog.show();
		else {
			imageCropper.clearCropWarning();
			setResult(Activity.RESULT_CANCELED, resultIntent);
			finish();
		}

	}
	
	/**
	 * Runs effect 4 or 5 off the UI thread: algorithm 0 or 1 is passed as the last argument to
	 * applyBlackAndWhite together with the current page path, and the result is shown with the
	 * cropper's current rotation.
	 */
	public class EffectTask extends AsyncTask<Void, Void, Void> {

		int algorithm;
		Bitmap result;
		
		public EffectTask(int algorithm) {
			this.algorithm = algorithm;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.setContentView(R.layout.progress_dialog_fragment);

			TextView txt = (TextView)progressDialog.findViewById(R.id.txtWarning);

			txt.setTextSize(15);
			txt.setTextColor(Color.WHITE);

			txt.setText(getResources().getString(R.string.effects_processing));
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Any other algorithm value leaves result null.
			if (algorithm == 0)
				result = imageEnhancer.applyBlackAndWhite(originalBitmap, imagePaths[fileIndex - 1], originalBitmap.getWidth(), originalBitmap.getHeight(), 0);
			else if (algorithm == 1)
				result = imageEnhancer.applyBlackAndWhite(originalBitmap, imagePaths[fileIndex - 1], originalBitmap.getWidth(), originalBitmap.getHeight(), 1);
			
			return null;
		}
		
		/**
		 * Runs on the UI thread; the handler post only defers the dismissal and display to the
		 * next message.
		 */
		protected void onPostExecute(Void params) {
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					progressDialog.dismiss();
					imageCropper.rotateAndSetBitmap(result, imageCropper.getRotationAngle());
				}
			}, 0);
		}
	}
	
	/**
	 * Saves the page on screen, unless the first page is still loading, then loads the next page
	 * in the background; onPostExecute either finishes the activity or shows the new page with the
	 * stored settings.
	 */
	public class SaveTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			progressDialog.setContentView(R.layout.progress_dialog_fragment);

			TextView txt = (TextView)progressDialog.findViewById(R.id.txtWarning);

			txt.setTextSize(15);
			txt.setTextColor(PageEnhancerActivity.this.getResources().getColor(R.color.blue));
		}

		@Override
		protected Void doInBackground(Void... params) {


			// In loading mode nothing is on screen yet, so there is nothing to save.
			if(!loading)
			{
				Bitmap currentImage = imageCropper.getLastImage();

				int bitmapWidth = imageCropper.getBitmapWidth();
				int bitmapHeight = imageCropper.getBitmapHeight();

				// fileIndex - 1 is the page currently displayed, because loadNextImage has already
				// advanced fileIndex.
				String filename = imagePaths[fileIndex - 1];

				if(reprocessMode == 0) {

					// Example: for /a/b/p1.jpg, lastSlash is the index just after the last slash,
					// the copy goes to /a/b/original/p1.jpg, and the folder /a/b/original is
					// created if missing.
					int lastSlash = filename.lastIndexOf("/") + 1;

					// an untouched copy goes to the "original" subfolder, the page itself is cropped in place
					String originalFile = filename.substring(0, lastSlash)
							+ "original/" + filename.substring(lastSlash);
					String parentFolderName = filename.substring(0, lastSlash);


					File dir = new File(filename.substring(0, lastSlash) + "original");

					if (!dir.exists())
						dir.mkdirs();

					// The untouched copy must be written before cropImage overwrites filename in
					// place.
					documentDetector.saveImage(filename, originalFile, orientation);
					// Orientation is added to the cropper's rotation so the file is turned the
					// same way as the preview; the four adjustments carry the effect and slider
					// values. The cropped path is then queued on STApplication.uploadQueue.
					documentDetector.cropImage(imageCropper.getCropRectangle(), filename, filename,
							bitmapWidth, bitmapHeight, orientation + imageCropper.getRotationAngle(),
							adjustments[0], adjustments[1], adjustments[2], adjustments[3]);
					STApplication.uploadQueue.add(filename);

					Log.d("src path", filename);
					Log.d("dest path", originalFile);
					Log.d("folder name", parentFolderName);
				}
				else {
					// Reprocessing reads from the given path and writes to the same path with
					// original/ removed, so /a/b/original/p1.jpg becomes /a/b/p1.jpg; no copy or
					// upload entry is made.
					filename = (imagePaths[fileIndex - 1]).replace("original/","");
					documentDetector.cropImage(imageCropper.getCropRectangle(), imagePaths[fileIndex - 1], filename,
							bitmapWidth, bitmapHeight, orientation + imageCropper.getRotationAngle(),
							adjustments[0], adjustments[1], adjustments[2], adjustments[3]);
				}

				// The bitmap from getLastImage is recycled once the crop has been written.
				currentImage.recycle();
			}

			// Also runs in loading mode, which is how onCreate gets the first page onto the
			// screen.
			loadNextImage();
			
			
			return null;
		}
		
		
		protected void onPostExecute(Void param) {
			// failed with loading false means there is no further page, the page could not be
			// decoded, or memory ran out; the activity finishes and the store is marked cancelled.
			if(!loading && failed) {
				
				PageEnhancerActivity.this.finish();
				
				pageStore.setCancelled(true);
				
				if(originalBitmap != null)
					originalBitmap.recycle();

				if (resultBitmap != null)
					resultBitmap.recycle();

			}
			else {
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						applyCrop();
						// applyEffect must run before the sliders are restored, because it resets
						// them to defaults and zeroes adjustments.
						applyEffect(pageStore.getEffectType());
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
							 Log.d("DocumentEnhancerActiv", "View not attached");
						}
						
						loading = false;
						rotateLeftButton.setEnabled(true);
						expandState = 0;
						expandButton.setImageResource(R.drawable.btn_uncrop);
						
						// Each setProgress that changes a bar calls its onProgressChanged,
						// updating contrastValue, brightnessValue and detailValue before they are
						// copied below.
						contrastBar.setProgress(pageStore.getContrast());
						brightnessBar.setProgress(pageStore.getBrightness());
						detailBar.setProgress(pageStore.getDetail());
						adjustments[1] = contrastValue;
						adjustments[2] = brightnessValue;
						adjustments[3] = detailValue;
	
						// Flips processing back to false, hides the panels and enables the expand
						// button.
						resetEditingState();
					}
				}, 0);
			}
		}
	}

	/**
	 * Builds the six effect buttons with ids 0 to 5 in a fixed order, which updateEffectButtons
	 * relies on to find each panel by effect number; selecting a button applies the effect at its
	 * position.
	 */
	private void initEffectButtons() {
		ImageView btnOriginal = new ImageView(this);
		btnOriginal.setImageDrawable(getResources().getDrawable(R.drawable.btn_img_orignal));
		
		ImageView btnLighten = new ImageView(this);
		btnLighten.setImageDrawable(getResources().getDrawable(R.drawable.btn_light));
		
		ImageView btnMagic = new ImageView(this);
		btnMagic.setImageDrawable(getResources().getDrawable(R.drawable.btn_magic));
		
		ImageView btnGray = new ImageView(this);
		btnGray.setImageDrawable(getResources().getDrawable(R.drawable.btn_gray2));
		
		ImageView btnBlackAndWhite = new ImageView(this);
		btnBlackAndWhite.setImageDrawable(getResources().getDrawable(R.drawable.btn_bw));
		
		ImageView btnWhiteAndBlack = new ImageView(this);
		btnWhiteAndBlack.setImageDrawable(getResources().getDrawable(R.drawable.btn_wb));
		
		EffectItem original = new EffectItem(0, getResources().getString(R.string.original), btnOriginal);
		EffectItem lighten = new EffectItem(1, getResources().getString(R.string.lighten), btnLighten);
		EffectItem magic = new EffectItem(2, getResources().getString(R.string.magic_color), btnMagic);
		EffectItem gray = new EffectItem(3, getResources().getString(R.string.gray), btnGray);
		EffectItem blackAndWhite = new EffectItem(4, getResources().getString(R.string.black_white), btnBlackAndWhite);
		EffectItem whiteAndBlack = new EffectItem(5, getResources().getString(R.string.white_black), btnWhiteAndBlack);
		
		original.setEnabled(true);
		lighten.setEnabled(true);
		magic.setEnabled(true);
		gray.setEnabled(true);
		blackAndWhite.setEnabled(true);
		whiteAndBlack.setEnabled(true);
		
		effectsGroup = new ItemGroup(this);
		adjustGroup = new ItemGroup(this, 1);

		effectsGroup.addItem(original);
		effectsGroup.addItem(lighten);
		effectsGroup.addItem(magic);
		effectsGroup.addItem(gray);
		effectsGroup.addItem(blackAndWhite);
		effectsGroup.addItem(whiteAndBlack);
		effectsGroup.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(ItemGroup group, int id, int position) {
				applyEffect(position);
			}
		});
	}

	
	/**
	 * Effects 4 and 5 highlight the button and hand the work to EffectTask behind the progress
	 * dialog; effects 0 to 3 are computed at once by updateEffectButtons and shown with the
	 * current rotation.
	 */
	private void applyEffect(int effect) {
		effectType = effect;

		if(effect == 4 || effect == 5) {
			
			updateEffectButtons(effect);

			progressDialog.show();

			if (effect == 4)
				new EffectTask(0).execute();
			else
				new EffectTask(1).execute();
		} else
			imageCropper.rotateAndSetBitmap(updateEffectButtons(effect), imageCropper.getRotationAngle());			
		
	}
	
	/**
	 * Builds the adjust panel from a label row reading the contrast label plus 50% and three rows
	 * with low and high icons around a seek bar for contrast, brightness and detail, then wires
	 * the bars.
	 */
	private void initAdjustControls() {
		
		AdjustItem labelItem = new AdjustItem(0, contrastLabel+"50%", null, null, null);
		AdjustItem contrastItem = new AdjustItem(1, null, getResources().getDrawable(R.drawable.img_low_contrast), getResources().getDrawable(R.drawable.img_high_contrast), new SeekBar(this));
		AdjustItem brightnessItem = new AdjustItem(2, null, getResources().getDrawable(R.drawable.img_low_brightness), getResources().getDrawable(R.drawable.img_high_brightness), new SeekBar(this));
		AdjustItem detailItem = new AdjustItem(3, null, getResources().getDrawable(R.drawable.img_low_detailes), getResources().getDrawable(R.drawable.img_high_detailes), new SeekBar(this));

		contrastItem.setSeekBarVisible(true);
		brightnessItem.setSeekBarVisible(true);
		detailItem.setSeekBarVisible(true);

		adjustGroup = new ItemGroup(this, 1);		
		adjustGroup.addItem(labelItem);
		adjustGroup.addItem(contrastItem);
		adjustGroup.addItem(brightnessItem);
		adjustGroup.addItem(detailItem);
		
		bindSeekBars();		
	}
		
	/**
	 * Finds the views by position: child 0 of the first panel is the shared label and child 2 of
	 * each other panel is its seek bar, so these indexes must match how ItemGroup lays out
	 * AdjustItem panels.
	 */
	private void bindSeekBars() {
		ViewGroup container = adjustGroup.getContainer();
		
		ViewGroup labelPanel = (ViewGroup)container.getChildAt(0);
		ViewGroup contrastPanel = (ViewGroup)container.getChildAt(1);
		ViewGroup brightnessPanel = (ViewGroup)container.getChildAt(2);
		ViewGroup detailPanel = (ViewGroup)container.getChildAt(3);

		final TextView label = (TextView)labelPanel.getChildAt(0);
		contrastBar = (SeekBar)contrastPanel.getChildAt(2);
		brightnessBar = (SeekBar)brightnessPanel.getChildAt(2);
		detailBar = (SeekBar)detailPanel.getChildAt(2);

		// The defaults 50, 50 and 100 all map to a value of 0 in the listeners below, so an
		// untouched page gets no adjustment.
		contrastBar.setProgress(50);
		brightnessBar.setProgress(50);
		detailBar.setProgress(100);
		
		contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// adjustments is written when a drag ends (and when the next page's values are
				// restored), so cropImage gets the released positions, not every intermediate value.
				adjustments[1] = contrastValue;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// All three bars share one label, which shows the bar that moved last.
				label.setText(contrastLabel + progress + "%");
				// Progress 0 to 100 becomes -100 to 100: 75 gives 50 and 50 gives 0. The preview
				// is recomputed on every change, including programmatic ones.
				contrastValue = (progress - 50) * 2;
				applyAdjustments();
			}
		});
		
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				adjustments[2] = brightnessValue;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				label.setText(brightnessLabel + progress + "%");
				// Same mapping as contrast: progress 60 gives 20, which applyBrightness adds to
				// every colour channel.
				brightnessValue = (progress - 50) * 2;
				applyAdjustments();
			}
		});
		
		detailBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				adjustments[3] = detailValue;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				label.setText(detailLabel + progress + "%");
				// Inverted: the default 100 gives 0 and progress 30 gives 70, the amount passed to
				// addDetails.
				detailValue = 100 - progress;
				applyAdjustments();
			}
		});

	}

	/**
	 * Recomputes the preview from the cropper's current image: detail first through addDetails,
	 * whose result becomes resultBitmap and the canvas target, then contrast and brightness are
	 * drawn over it in place. Canvas needs a mutable bitmap, so addDetails must return one.
	 */
	private void applyAdjustments() {
		resultBitmap = imageEnhancer.addDetails(imageCropper.getCurrentImage(), detailValue);
		canvas = new Canvas(resultBitmap);
		resultBitmap = applyContrast(resultBitmap, contrastValue);
		resultBitmap = applyBrightness(resultBitmap, brightnessValue);
		
		imageCropper.setImageBitmap(resultBitmap);
	}

	/**
	 * Adds value to red, green and blue through a colour matrix while drawing image onto the
	 * canvas that wraps resultBitmap. It then draws the cropper's filter mask with DST_IN, which
	 * keeps drawn pixels only where the mask has alpha.
	 */
	private Bitmap applyBrightness(Bitmap image, int value) {

		Bitmap bgMask = imageCropper.getFilterMask();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.set(new float[] {
		            1, 0, 0, 0, value,
		            0, 1, 0, 0, value,
		            0, 0, 1, 0, value,
		            0, 0, 0, 1, 0});
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

		Matrix matrix = new Matrix();
		
		canvas.drawBitmap(image, matrix, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		canvas.drawBitmap(bgMask, 0, 0, paint);

		// Clearing the transfer mode stops later draws with the shared paint, such as
		// applyContrast, from compositing as DST_IN.
		paint.setXfermode(null);

		return resultBitmap;
	}

	/**
	 * Scales each channel by contrast = 1 + value / 100 around mid-grey: value 50 gives 1.5 with
	 * offset 0.5 * (1 - 1.5) * 255 = -63.75, so 200 becomes 236.25 and 128 stays near 128; value
	 * -100 gives 0, turning every pixel to 127.5. Draws onto the shared canvas and returns
	 * resultBitmap.
	 */
	private  Bitmap applyContrast(Bitmap image, int value) {
		ColorMatrix colorMatrix = new ColorMatrix();
		float contrast = 1 + (float) value / 100;
		colorMatrix.set(new float[] { contrast, 0, 0, 0, 0.5f * (-contrast + 1) * 255,
				0, contrast, 0, 0,0.5f * (-contrast + 1) * 255,
				0, 0, contrast, 0, 0.5f * (-contrast + 1) * 255,
				0, 0, 0, 1, 0 });
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

		Matrix matrix = new Matrix();

		canvas.drawBitmap(image, matrix, paint);

		return resultBitmap;
	}

	/**
	 * Swaps the active icon from currentEffect to newEffect and computes the bitmap for effects 0
	 * to 3 from originalBitmap; for 4 and 5 it returns null, since EffectTask produces those. It
	 * also resets adjustments for the new effect.
	 */
	private Bitmap updateEffectButtons(int newEffect) {

		ViewGroup container = effectsGroup.getContainer();
		
		ViewGroup newEffectPanel = (ViewGroup)container.getChildAt(newEffect);
		ViewGroup oldEffectPanel = (ViewGroup)container.getChildAt(currentEffect);
		
		ImageView newIcon = (ImageView)newEffectPanel.getChildAt(0);
		ImageView oldIcon = (ImageView)oldEffectPanel.getChildAt(0);
		
		Bitmap result = null;
		
		// 0 = Original, 1=lighten	, 2=Magic Color,3=Grey, 4=Black and white, 5= White and Black
		switch(currentEffect) {
			case 0:oldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_img_orignal));break;
			case 1:oldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_light));break;
			case 2:oldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_magic));break;
			case 3:oldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_gray2));break;
			case 4:oldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_bw));break;
			case 5:oldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_wb));break;
		}
		
		switch(newEffect) {
			case 0:
				newIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_img_orignal_active));
				// The original effect returns originalBitmap itself.
				result = originalBitmap;
				break;
			case 1: 
				newIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_light_active));
				result = imageEnhancer.lighten(originalBitmap);
				break;
			case 2:
				newIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_magic_active));
				result = imageEnhancer.magicColor(originalBitmap);
				
				break;
			case 3:
				newIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_gray2_pressed));
				result = imageEnhancer.grayScale(originalBitmap);
				break;
			case 4:
				newIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_bw_active));
				break;
			case 5: 
				newIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_wb_pressed));
				break;
		}

		currentEffect = newEffect;
		
		if (adjustments == null)
			adjustments = new int[4];
		
		// Changing effect discards slider work: adjustments becomes {newEffect, 0, 0, 0} and the
		// bars return to their neutral defaults, which re-runs the preview through their listeners
		// when a value changes.
		adjustments[0] = newEffect;
		adjustments[1] = 0;
		adjustments[2] = 0;
		adjustments[3] = 0;
		
		contrastBar.setProgress(50);
		brightnessBar.setProgress(50);
		detailBar.setProgress(100);
		
		return result;
	}
	
	/**
	 * Dismisses the progress dialog so its window does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		progressDialog.dismiss();
	}

	
	/**
	 * unCropBtn opens the delete dialog, while expand and rotate first hide both panels. Expand
	 * toggles expandState between 0 and 1 and passes it to the cropper as the crop preset,
	 * switching to the matching icon.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.unCropBtn:
			deleteDialog.show();
			break;
		case R.id.expand:
		
			adjustGroup.hide();
			effectsGroup.hide();
			
			expandState = 1 - expandState;
			
			if (expandState == 1)
				expandButton.setImageResource(R.drawable.btn_crop);
			else
				expandButton.setImageResource(R.drawable.btn_uncrop);
			
			imageCropper.setCropPreset(expandState);

			break;

		case R.id.rotateLeftBtn:
			
			adjustGroup.hide();
			effectsGroup.hide();

			imageCropper.setImageRotation(0);
			
			break;
		}
	}
	
	
	/**
	 * Called after a page is shown; each path leading here sets processing true first, so flipping
	 * it yields false and enables the expand button.
	 */
	private void resetEditingState() {

		effectsGroup.hide();
		adjustGroup.hide();
		
		processing = !processing;

		imageCropper.invalidate();

		expandButton.setEnabled(!processing);
	}

	/**
	 * Passes originalBitmap through rotateImage with the page orientation and true as the last
	 * argument, then gives the cropper the cropRectangle field.
	 */
	private void applyCrop() {
		
		originalBitmap = imageCropper.rotateImage(originalBitmap, orientation, true);
		
		imageCropper.setCropRectangle(cropRectangle);
	}

	/**
	 * Decodes the next non-empty page into originalBitmap, downscaled and rotated, and advances
	 * fileIndex past it; it runs on SaveTask's background thread or on the UI thread. A failed
	 * decode or running out of pages sets failed, and the caller then finishes.
	 */
	private void loadNextImage () {

		if (imagePaths != null) {

			// Example: with paths {a, "", c} and fileIndex 1, it skips to 2 and loads c.
			while (fileIndex < imagePaths.length && imagePaths[fileIndex].equals(""))
				fileIndex++; // skip deleted pictures

			if (fileIndex < imagePaths.length) {

				// The crop state is reset only for pages after the first.
				if(!loading)
					imageCropper.resetCropState();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;

				ImageSampler.setSampleSize(options, imagePaths[fileIndex], screenWidth, screenHeight);

				try {

					Bitmap decoded = BitmapFactory.decodeFile(imagePaths[fileIndex], options);
					// The post-increment happens here, so fileIndex points past this page even
					// when decoding returned null.
					orientation = ExifHelper.getOrientation(this, imagePaths[fileIndex++]);
					Log.d("DocumentEnhancerActiv", "Orientation angle: " + orientation);

					if (decoded != null) {
					
						int w = decoded.getWidth();
						int h = decoded.getHeight();
						Log.d("DocumentEnhancerActiv", "result width: "
								+ w + " result height: " + h);
						originalBitmap = decoded;
						
						// Example: a 4000 x 3000 decode becomes 1333 x 1000, and 1200 x 900
						// becomes 600 x 450; 900 x 900 or smaller is kept as decoded.
						if (w > 1800 || h > 1800) {
							originalBitmap = Bitmap.createScaledBitmap(decoded, 
									decoded.getWidth() / 3, decoded.getHeight() / 3,
									true);
							decoded.recycle();
						} else if (w > 900 || h > 900) {
							originalBitmap = Bitmap.createScaledBitmap(decoded, 
									decoded.getWidth() / 2, decoded.getHeight() / 2,
									true);
							decoded.recycle();
						}
						
						Log.d("DocumentEnhancerActiv", "scaled width: "
								+ originalBitmap.getWidth() + " scaled height: "
								+ originalBitmap.getHeight());
						
						originalBitmap = imageCropper.rotateImage(originalBitmap, orientation,false);

						// Zeroed adjustments for the new page; the restore step after loading
						// refills them from the sliders.
						adjustments = new int[4];
					} else {
						Log.d("DocumentEnhancerActiv", "Cannot load image");
						// A toast must be shown on the UI thread, so the flags are set there too.
						runOnUiThread(new Runnable() {

							public void run() {
								Toast toast = Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.corrupted_img),
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								failed = true;
								loading = false;
							}
						});
					}
				} catch (OutOfMemoryError e) { 
					Log.d("DocumentEnhancerActiv", "memory exception !");
					// As with a page that cannot be decoded, the callers then finish.
					failed = true;
					loading = false;
				}

			} else {
				// Running past the last page is reported through failed as well, which is how the
				// activity finishes after the final page is saved.
				failed = true;
			}
		}

	}


	/**
	 * Deletes every non-empty page and its copy in the sibling original folder, such as
	 * /a/b/p1.jpg and /a/b/original/p1.jpg. Unless the pages came from the gallery, it then
	 * removes the original folder and the page folder if they are left empty.
	 */
	private void deleteImageFiles() {

		String folderName = "", parentFolderName = "";

		for(int i = 0; i < imagePaths.length; i++) {

			if(!imagePaths[i].equals("")) {

				File file = new File(imagePaths[i]);

				file.delete();

				int lastSlash = imagePaths[i].lastIndexOf("/");
				parentFolderName = imagePaths[i].substring(0, lastSlash);

				folderName = imagePaths[i].substring(0, lastSlash) + "/original";

				String originalFile = folderName + "/" + imagePaths[i].substring(lastSlash + 1);

				file = new File(originalFile);

				file.delete();
			}

		}

		// Only the folders of the last non-empty path are checked; a list with only empty entries
		// leaves parentFolderName empty and skips this step.
		if(!parentFolderName.equals("") && !addFromGallery) {

			File folder = new File(parentFolderName);
			File originalFolder = new File(folderName);

			if(originalFolder.exists() && originalFolder.listFiles().length == 0)
				originalFolder.delete();

			if(folder.exists() && folder.listFiles().length == 0)
				folder.delete();
		}

	}

    /**
     * Sets the action bar background and the screen title.
     */
    private void setupActionBar() {
        // set background for Action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        setTitle(getString(R.string.request_Translation));
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_page_enhancer, menu);
		return true;
	}

    /**
     * Home behaves like back. Accept stores the slider positions and effect in pageStore for the
     * next page, then saves the current page through SaveTask.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_acceptEditing:
                Intent resultIntent = new Intent();

                // Saving proceeds when isCropValid returns true; otherwise only the crop-failure
                // toast is shown.
                if (imageCropper.isCropValid()) {

                    progressDialog = ProgressDialog.show(this, null,
                            null);
                    processing = true;
                    rotateLeftButton.setEnabled(false);
                    expandButton.setEnabled(false);

                    pageStore.setContrast(contrastBar.getProgress());
                    pageStore.setBrightness(brightnessBar.getProgress());
                    pageStore.setDetail(detailBar.getProgress());
                    pageStore.setEffectType(effectType);

                    new SaveTask().execute();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.CropFail),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // RESULT_OK is set on both branches; the activity itself finishes only once
                // SaveTask runs out of pages.
                setResult(Activity.RESULT_OK, resultIntent);

                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
