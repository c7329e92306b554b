/*
 * Runs the single drawing screen: it wires the toolbar buttons to a DrawView, keeps the current
 * paint colour, brush size and erase mode in fields, and rebuilds the whole look whenever the
 * board switches between the dark and light theme. Saving goes through an optional
 * write-permission step, then a confirm dialog, then either MediaStore or a plain file, depending
 * on the API level. A Play Billing client decides the premium flag, which is cached in
 * SharedPreferences and gates ads, photo loading and custom paint colours. Interstitial ads are
 * loaded at creation and shown after saving or on later resumes while the user is not premium.
 */
package obteria.simpleblackboard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main view, which shows the blackboard and different controls and settings.
 */
public class MainActivity extends AppCompatActivity 
		implements View.OnClickListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
	
	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
	 * decide whether to continue with picking a photo or with saving.
	 */
	private static final int STORAGE_READ_PERMISSION_REQUEST_CODE = 124;
	private static final int STORAGE_WRITE_PERMISSION_REQUEST_CODE = 125;
	
	/**
	 * Name of the private preferences file; every key read or written here (isPremium,
	 * IS_BLACKBOARD, BOARD_COLOR1 to BOARD_COLOR9, hasAskedRating, launchCount) lives in it.
	 */
	private static final String PREF_NAME = "simpleblackboard_pref";
	
	/**
	 * The drawing surface that receives colour, brush size, undo, redo, load and save calls from
	 * this activity.
	 */
	private DrawView drawView;
	/**
	 * paintLayout holds the row of paint buttons: child 0 is the theme's fixed paint, the middle
	 * children take their colours from boardColorList, and the last child is never treated as a
	 * paint button.
	 */
	private LinearLayout paintLayout, rootLayout;
	/**
	 * The paint button and brush button that currently show the selected state; each handler
	 * resets the old one before pointing these at the new button.
	 */
	private ImageButton currPaint, currBrushSize;
	
	// Brush options.
	ImageButton xxsmallBrushBtn, xsmallBrushBtn, smallBrushBtn, mediumBrushBtn, largeBrushBtn, eraseBtn;
	/**
	 * Brush sizes in the units DrawView.setBrushSize takes, read from integer resources in
	 * onCreate; setBrushSizeView relies on exact equality with these values.
	 */
	private float xxsmallBrush, xsmallBrush, smallBrush, mediumBrush, largeBrush;
	/**
	 * eraseMode is true after the erase button until a paint colour is picked; isBlackboard
	 * selects the dark or light theme and is persisted under IS_BLACKBOARD.
	 */
	private boolean eraseMode, isBlackboard;
	/**
	 * Holds a loaded interstitial, or null while none is ready; it is cleared as soon as an ad is
	 * shown so the same ad is never shown twice.
	 */
	private InterstitialAd mInterstitialAd;
	/**
	 * Set in onCreate and again after an ad is shown; while true, the next onResume clears it
	 * instead of showing an ad.
	 */
	private boolean isStart;
	/**
	 * Theme colours set by initializeInterface: viewBackgroundColor paints the surrounding layout
	 * and unselected buttons, boardColor the drawing surface, and selectionColor marks the
	 * selected brush or eraser button.
	 */
	private int viewBackgroundColor, boardColor, selectionColor;
	
	/**
	 * Colour strings for paint buttons 1 to 9; entry i-1 belongs to paintLayout child i and to the
	 * preference key BOARD_COLOR plus i.
	 */
	private ArrayList<String> boardColorList;
	
	/**
	 * Brush sizes remembered separately for painting and erasing, so switching modes restores the
	 * size last used in that mode.
	 */
	private float lastPaintBrushSize, lastEraseBrushSize;
	
	/**
	 * Launcher for the image picker; it must be registered during onCreate, because Activity
	 * Result API registration fails once the activity has started.
	 */
	private ActivityResultLauncher<Intent> selectPhotoActivityResultLauncher;
	
	/**
	 * Product id queried from Play Billing and matched against the first product of each purchase.
	 */
	static final String SKU_PREMIUM = "simpleblackboard_remove_ads";
	/**
	 * Starts from the cached preference and is reset to false then re-derived from Play purchases
	 * once billing connects.
	 */
	boolean mIsPremium = false;
	private BillingClient mBillingClient;
	/**
	 * Product details returned by querySkuDetailsAsync; empty until that query succeeds, so the
	 * price and the purchase flow are unavailable before then.
	 */
	private List<SkuDetails> mSkuDetailsList;
	/**
	 * Product ids to query; filled with SKU_PREMIUM just before setupBillingClient so
	 * getAvailableProducts has something to ask for.
	 */
	private List<String> mSkuList;
	
	/**
	 * Creating panel and finding all the components.
	 * Setting listeners, determine the board color
	 * and initialize the board.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Both lists must exist before the settings dialog can call getProductPrice or the billing
		// callbacks run.
		mSkuDetailsList = new ArrayList<>();
		mSkuList = new ArrayList<>();
		
		// Counts this launch toward the rating prompt before anything else reads the preferences.
		askRating();
		
		SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// The cached premium flag has to be read before loadAd, which skips ad setup entirely for
		// premium users.
		mIsPremium = sharedPref.getBoolean("isPremium", false);
		
		loadAd();
		
		// Marks the first onResume after creation so it does not show an ad.
		isStart = true;
		
		//get drawing view
		drawView = findViewById(R.id.drawing);
		
		//getting the linear layout of the buttons at the top
		paintLayout = findViewById(R.id.paint_colors);
		
		//set up buttons
		xxsmallBrushBtn = findViewById(R.id.xxsmall_brush_btn);
		xsmallBrushBtn = findViewById(R.id.xsmall_brush_btn);
		smallBrushBtn = findViewById(R.id.small_brush_btn);
		mediumBrushBtn = findViewById(R.id.medium_brush_btn);
		largeBrushBtn = findViewById(R.id.large_brush_btn);
		eraseBtn = findViewById(R.id.erase_btn);
		ImageButton newBtn = findViewById(R.id.new_btn);
		ImageButton saveBtn = findViewById(R.id.save_btn);
		ImageButton undoBtn = findViewById(R.id.undo_btn);
		ImageButton redoBtn = findViewById(R.id.redo_btn);
		ImageButton moreBtn = findViewById(R.id.more_btn);
		rootLayout = findViewById(R.id.root_layout);
		ImageButton moreColorBtn = findViewById(R.id.more_color_btn);

		//add click event listeners
		xxsmallBrushBtn.setOnClickListener(this);
		xsmallBrushBtn.setOnClickListener(this);
		smallBrushBtn.setOnClickListener(this);
		mediumBrushBtn.setOnClickListener(this);
		largeBrushBtn.setOnClickListener(this);
		eraseBtn.setOnClickListener(this);
		newBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		undoBtn.setOnClickListener(this);
		redoBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		moreColorBtn.setOnClickListener(this);
		

		// The theme and the board colours must be loaded before initializeInterface, which reads
		// both.
		isBlackboard = sharedPref.getBoolean("IS_BLACKBOARD", true);
		boardColorList = new ArrayList<>();
		
		// Skips child 0 (the fixed theme paint) and the last child; each saved colour falls back
		// to the button's tag from the layout when no preference exists yet.
		for(int i=1; i<paintLayout.getChildCount()-1; i++) {
			ImageButton imgView = (ImageButton)paintLayout.getChildAt(i);
			boardColorList.add(sharedPref.getString("BOARD_COLOR" + i, imgView.getTag().toString()));
		}
		
		//brush sizes
		xxsmallBrush = getResources().getInteger(R.integer.xxsmall_size);
		xsmallBrush = getResources().getInteger(R.integer.xsmall_size);
		smallBrush = getResources().getInteger(R.integer.small_size);
		mediumBrush = getResources().getInteger(R.integer.medium_size);
		largeBrush = getResources().getInteger(R.integer.large_size);
		
		// Needs the brush sizes above, because it selects xsmallBrush for painting and largeBrush
		// for erasing.
		initializeInterface();
			
		// The picker result is only applied on RESULT_OK, and only while premium, so a premium
		// flag cleared during the pick discards the photo.
		selectPhotoActivityResultLauncher =
				registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == RESULT_OK) {
							if(mIsPremium) {
								Intent data = result.getData();
								Uri selectedImageUri = data.getData();
								setSelectedPhoto(selectedImageUri);
							}
						}
					}
				});
		
		// Added before setupBillingClient because the connection callback immediately queries
		// details for the ids in this list.
		mSkuList.add(SKU_PREMIUM);
		setupBillingClient();
	}
	
	/**
	 * Loads the interstitial ad, unless the premium purchase has been done.
	 */
	private void loadAd() {
		// Premium users never initialise the ads SDK, so mInterstitialAd stays null and every show
		// call below is skipped.
		if(!mIsPremium) {  // not premium => show ad
			MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) { }
			});

			createAndLoadInterstitial();
		}
	}
	
	/**
	 * Creates and loads interstitial ad.
	 */
	private void createAndLoadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		// Loading is asynchronous; until onAdLoaded runs, mInterstitialAd is null and callers skip
		// showing.
		InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// Stores the ad and attaches callbacks so that after it is dismissed a
						// fresh one is loaded for the next occasion.
						mInterstitialAd = interstitialAd;
						// Callback
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								// Load new interstitial
								createAndLoadInterstitial();
							}

							// Clearing the reference once the ad is on screen stops a second show
							// of the same ad before the reload finishes.
							@Override
							public void onAdShowedFullScreenContent() {
								// Prevent to load more than one ad
								mInterstitialAd = null;
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) { }
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// A failed load leaves no ad to show; nothing retries until another load
						// is triggered.
						mInterstitialAd = null;
					}
				});
	}

	/**
	 * Checks to have access to read storage.
	 *
	 * @return Whether or not has access to read storage.
	 */
	public boolean hasStorageReadPermission() {
		// Returns true only when READ_EXTERNAL_STORAGE is currently granted to this activity.
		int permissionState = ContextCompat.checkSelfPermission(	MainActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE);

		return permissionState == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Checks to have access to write storage.
	 *
	 * @return Whether or not has access to write storage.
	 */
	public boolean hasStorageWritePermission() {
		int permissionState = ContextCompat.checkSelfPermission(	MainActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		return (permissionState == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Requests the existing permission to read
	 * files on the device.
	 * Asks for the reason of requesting the permission
	 * if it was denied by user before.
	 */
	public void askStorageReadPermission() {
		final String[] reqPermission = new String[1];
		
		reqPermission[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
		
		// With no rationale needed the system prompt is shown directly; otherwise an explanation
		// dialog comes first and the request is made from its OK button, so cancelling that dialog
		// requests nothing.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
				reqPermission[0])) {
			ActivityCompat.requestPermissions(MainActivity.this,
					reqPermission,
					STORAGE_READ_PERMISSION_REQUEST_CODE);
		} else {
			// Show an alert to tell user that why we need those permissions.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			// The dialog is cancelable; dismissing it without OK leaves the permission unrequested
			// and no photo is picked.
			builder.setTitle("Storage Permissions Required");
			builder.setMessage("The storage access is required to pick photo, and then load it to the board." +
					" The data is not used for any other purposes and is not shared with anyone.");
			builder.setCancelable(true);

			builder.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							ActivityCompat.requestPermissions(MainActivity.this,
									reqPermission,
									STORAGE_READ_PERMISSION_REQUEST_CODE);
						}
					});
			builder.show();
		}
	}

	/**
	 * Requests the existing permission to create files
	 * and modify or delete files in the existing shared storage.
	 * Asks for the reason of requesting the permission
	 * if it was denied by user before.
	 */
	public void askStorageWritePermission() {
		final String[] reqPermission = new String[1];

		reqPermission[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		
		// Same flow as the read request, but the outcome arrives with
		// STORAGE_WRITE_PERMISSION_REQUEST_CODE and leads to saveDrawing.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
				reqPermission[0])) {
			ActivityCompat.requestPermissions(MainActivity.this,
					reqPermission,
					STORAGE_WRITE_PERMISSION_REQUEST_CODE);
		} else {
			// Show an alert to tell user that why we need those permissions.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);

			builder.setTitle("Storage Permissions Required");
			builder.setMessage("The storage access is required to save your drawings. The data is not used" +
					" for any other purposes and is not shared with anyone.");
			builder.setCancelable(true);

			builder.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							ActivityCompat.requestPermissions(MainActivity.this,
									reqPermission,
									STORAGE_WRITE_PERMISSION_REQUEST_CODE);
						}
					});
			builder.show();
		}
	}

	/**
	 * Showing an alert box with an OK button to the user.
	 * 
	 * @param title		Title of the alert box.
	 * @param message	Message of the alert box.
	 */
	public void showAnAlertDialog(String title, String message) {
		// Generic one-button dialog, used here to explain a denied permission.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);

		builder.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Callback after the user answered a permission request.
	 * Continues the requested action, or explains why the permission is needed.
	 * 
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Any other request code is ignored.
		switch (requestCode) {
			case STORAGE_READ_PERMISSION_REQUEST_CODE: {
				// The map starts with the permission marked granted and is then overwritten by the
				// real results; if the result arrays are empty, the default stays and the photo
				// picker opens.
				Map<String, Integer> perms = new HashMap<>();
				// Initial
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				
				// Fill with results
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				
				// Unboxing is safe because the key was put into the map above.
				int storageReadPermissionCheck = perms.get(Manifest.permission.READ_EXTERNAL_STORAGE);
				
				// Granted continues straight into the action the user asked for; denied only
				// explains, since a second system prompt would not be shown from here.
				if (storageReadPermissionCheck == PackageManager.PERMISSION_GRANTED) {
					selectPhoto();

				} else {
					showAnAlertDialog("No permission to access storage",
							"The storage access is required to pick photo, and then load it to the board." +
									" The data is not used for any other purposes and is not shared with anyone." +
									" Please allow the app to access the storage in your system settings.");
				}
				break;
			}
			case STORAGE_WRITE_PERMISSION_REQUEST_CODE: {
				Map<String, Integer> perms = new HashMap<>();
				// Initial
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				
				// Fill with results
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				
				int storageWritePermissionCheck = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				
				if (storageWritePermissionCheck == PackageManager.PERMISSION_GRANTED) {
					saveDrawing();

				} else {
					showAnAlertDialog("No permission to access storage",
							"The storage access is required to save your drawings. The data is not used for" +
									" any other purposes and is not shared with anyone." +
									" Please allow the app to access the storage in your system settings.");
				}
				break;
			}
		}
	}

	/**
	 * Initializes the drawing board.
	 */
	public void initializeInterface() {
			// Initializing the board.
			eraseMode = false;
			
			// Loops over every paint button except the last child; child 0 keeps its layout colour
			// here and is recoloured below, while children 1 and up take their saved colour and
			// store it as the tag paintClicked reads.
			for(int i=0; i<paintLayout.getChildCount()-1; i++) {
				ImageButton imgView = (ImageButton)paintLayout.getChildAt(i);
				if(i > 0) {
					String color = boardColorList.get(i-1);
					imgView.setBackgroundColor(Color.parseColor(color));
					imgView.setTag(color);
				}
				
				// All paint buttons get the unselected frame of the current theme; only currPaint
				// gets the pressed frame below.
				if(isBlackboard)
					imgView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_blackboard, null));
				else
					imgView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_whiteboard, null));
			}
			
			// Every theme change resets the selection to child 0, which becomes white paint on the
			// dark board or black paint on the light board.
			currPaint = (ImageButton)paintLayout.getChildAt(0);
			
			// The selection colour constants are used exactly as given; boardColor is always
			// Color.BLACK or Color.WHITE, and the erase handler relies on that.
			if(isBlackboard) {
				viewBackgroundColor = Color.BLACK;
				boardColor = Color.BLACK;
				selectionColor = -10461088;
				xxsmallBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.xxsmall_blackboard, null));
				xsmallBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.xsmall_blackboard, null));
				smallBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.small_blackboard, null));
				mediumBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.medium_blackboard, null));
				largeBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.large_blackboard, null));
				currPaint.setBackgroundColor(Color.WHITE);
				currPaint.setTag("#ffffffff");
				currPaint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_pressed_blackboard, null));
				drawView.setColor("#ffffffff");
			} else {
				// Light theme: the board is white, the default paint black, and the brush icons
				// switch to their whiteboard drawables.
				viewBackgroundColor = -2894893;
				boardColor = Color.WHITE;
				selectionColor = -6250336;
				xxsmallBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.xxsmall_whiteboard, null));
				xsmallBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.xsmall_whiteboard, null));
				smallBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.small_whiteboard, null));
				mediumBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.medium_whiteboard, null));
				largeBrushBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.large_whiteboard, null));
				currPaint.setBackgroundColor(Color.BLACK);
				currPaint.setTag("#ff000000");
				currPaint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_pressed_whiteboard, null));
				drawView.setColor("#ff000000");
			}

			// Both the view background and DrawView's own board colour are set, so clearing and
			// erasing in DrawView match what is shown.
			rootLayout.setBackgroundColor(viewBackgroundColor);
			drawView.setBackgroundColor(boardColor);
			drawView.setBoardColor(boardColor);
			xxsmallBrushBtn.setBackgroundColor(viewBackgroundColor);
			xsmallBrushBtn.setBackgroundColor(viewBackgroundColor);
			smallBrushBtn.setBackgroundColor(viewBackgroundColor);
			mediumBrushBtn.setBackgroundColor(viewBackgroundColor);
			largeBrushBtn.setBackgroundColor(viewBackgroundColor);
			eraseBtn.setBackgroundColor(viewBackgroundColor);
			// A theme change also resets the brush to xsmall for painting and large for erasing,
			// and leaves erase mode off.
			drawView.setBrushSize(xsmallBrush);
			
			// Example: after a theme change, choosing the eraser restores largeBrush, and picking
			// a paint afterwards restores xsmallBrush.
			lastPaintBrushSize = xsmallBrush;
			lastEraseBrushSize = largeBrush;
			// Every brush button gets the plain background above before this one is marked
			// selected.
			currBrushSize = xsmallBrushBtn;
			currBrushSize.setBackgroundColor(selectionColor);
	}
	
	/**
	 * Handling every click event.
	 * It can be brush sizes, erasing, and etc.
	 * 
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		// Each size branch applies the size, moves the selection highlight and records the size
		// for whichever mode is active.
		if(view.getId() == R.id.xxsmall_brush_btn) {
		    drawView.setBrushSize(xxsmallBrush);
		    currBrushSize.setBackgroundColor(viewBackgroundColor);
		    view.setBackgroundColor(selectionColor);
		    
		    currBrushSize = (ImageButton)view;
		    
		    // Example: selecting medium while erasing sets lastEraseBrushSize only, so the next
		    // paint pick returns to the earlier paint size.
		    if(eraseMode)
		    	lastEraseBrushSize = xxsmallBrush;
		    else
		    	lastPaintBrushSize = xxsmallBrush;
			
		} else if(view.getId() == R.id.xsmall_brush_btn) {
		    drawView.setBrushSize(xsmallBrush);
		    currBrushSize.setBackgroundColor(viewBackgroundColor);
		    view.setBackgroundColor(selectionColor);
		    
		    currBrushSize = (ImageButton)view;
		    
		    if(eraseMode)
		    	lastEraseBrushSize = xsmallBrush;
		    else
		    	lastPaintBrushSize = xsmallBrush;
			
		} else if(view.getId() == R.id.small_brush_btn) {
		    drawView.setBrushSize(smallBrush);
		    currBrushSize.setBackgroundColor(viewBackgroundColor);
		    view.setBackgroundColor(selectionColor);
		    
		    currBrushSize = (ImageButton)view;
		    
		    if(eraseMode)
		    	lastEraseBrushSize = smallBrush;
		    else
		    	lastPaintBrushSize = smallBrush;
			
		} else if(view.getId() == R.id.medium_brush_btn) {
		    drawView.setBrushSize(mediumBrush);
		    currBrushSize.setBackgroundColor(viewBackgroundColor);
		    view.setBackgroundColor(selectionColor);
		    
		    currBrushSize = (ImageButton)view;
		    
		    if(eraseMode)
		    	lastEraseBrushSize = mediumBrush;
		    else
		    	lastPaintBrushSize = mediumBrush;
			
		} else if(view.getId() == R.id.large_brush_btn) {
		    drawView.setBrushSize(largeBrush);
		    currBrushSize.setBackgroundColor(viewBackgroundColor);
		    view.setBackgroundColor(selectionColor);
		    
		    currBrushSize = (ImageButton)view;
		    
		    if(eraseMode)
		    	lastEraseBrushSize = largeBrush;
		    else
		    	lastPaintBrushSize = largeBrush;
			
		} else if(view.getId() == R.id.erase_btn) {//switch to erase - choose background color
		    // Only the erase button is highlighted here; the paint highlight is removed by
		    // swapping currPaint's frame to the unselected drawable.
		    eraseMode = true;
		    eraseBtn.setBackgroundColor(selectionColor);
		    
		    if(isBlackboard)
		    	currPaint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_blackboard, null));
		    else
		    	currPaint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_whiteboard, null));
		    
		    // Erasing paints with the board colour, chosen from boardColor because it is always
		    // either pure black or pure white.
		    String color;
		    if(boardColor == Color.BLACK)
		    	color = "#ff000000";
		    else
		    	color = "#ffffffff";
		    
		    drawView.setColor(color);
		    // Restores the eraser's own remembered size and moves the brush highlight to match.
		    drawView.setBrushSize(lastEraseBrushSize);
		    setBrushSizeView(lastEraseBrushSize);
			
		}
		else if(view.getId() == R.id.new_btn) {//new button
		    // Clearing asks for confirmation first because startNew discards the drawing.
		    AlertDialog.Builder newDialog = new AlertDialog.Builder(this);
		    newDialog.setTitle("Clear Drawing");
		    newDialog.setMessage("Are you sure you want to clear the drawing?");
		    newDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int which) {
		            drawView.startNew();
		            dialog.dismiss();
		        }
		    });
		    newDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		        }
		    });
		    newDialog.show();
		}
		else if(view.getId() == R.id.save_btn) {//save button
			//save drawing; the write permission is only needed up to Android 9
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				// From Android 10 (Q) onward the MediaStore insert needs no storage permission, so
				// saving goes straight to the confirm dialog.
				if(hasStorageWritePermission())
					saveDrawing();
				else
					askStorageWritePermission();
			} else {
				saveDrawing();
			}
		}
		else if(view.getId() == R.id.undo_btn) {//undo
			// Undo and redo are handled entirely by DrawView.
			drawView.undoDraw();
		}
		else if(view.getId() == R.id.redo_btn) {//redo
			drawView.redoDraw();
		}
		else if(view.getId() == R.id.more_color_btn) {
			// The extra-colours dialog is rebuilt on every click, with a listener on each colour
			// button in every row except the last child, which is not a row of colours.
			final Dialog dlg = new Dialog(MainActivity.this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setCancelable(true);
			dlg.setContentView(R.layout.more_color);
			LinearLayout layout = dlg.findViewById(R.id.more_paint_colors);
			Button cancelButton = dlg.findViewById(R.id.cancel_button);
			
			for(int row=0; row<layout.getChildCount()-1; row++) {
				LinearLayout currLayout = (LinearLayout)layout.getChildAt(row);
				
				for(int col=0; col<currLayout.getChildCount(); col++) {
					Button buttonView = (Button)currLayout.getChildAt(col);
					buttonView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Picking an extra colour leaves erase mode the same way paintClicked
							// does, but currPaint is not moved, so no top-row button shows as
							// selected.
							eraseBtn.setBackgroundColor(viewBackgroundColor);
						    String color = view.getTag().toString();
						    drawView.setColor(color);
						    
						    if(isBlackboard)
						    	currPaint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_blackboard, null));
						    else
						    	currPaint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_whiteboard, null));
						    
						    eraseMode = false;
						    // Returns to the paint brush size remembered from before erasing.
						    drawView.setBrushSize(lastPaintBrushSize);
						    setBrushSizeView(lastPaintBrushSize);
						    
						    dlg.dismiss();
						}
					});
				}
			}
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dlg.cancel();
				}
			});
			dlg.show();
		}
		else if(view.getId() == R.id.more_btn) {
			// The settings dialog is built anew on each open, so its checkboxes, colour swatches
			// and purchase button always reflect the current state.
			final Dialog dlg = new Dialog(MainActivity.this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setCancelable(true);
			dlg.setContentView(R.layout.settings_dialog);
			
			final CheckBox blackboard = dlg.findViewById(R.id.blackboard_checkbox);
			final CheckBox whiteboard = dlg.findViewById(R.id.whiteboard_checkbox);
			final Button loadPicButton = dlg.findViewById(R.id.load_pic_button);
			final Button removeAdsButton = dlg.findViewById(R.id.remove_ads_button);
			final Button rateButton = dlg.findViewById(R.id.rate_app_button);
			final Button helpButton = dlg.findViewById(R.id.help_button);
			final Button policyButton = dlg.findViewById(R.id.policy_button);
			final Button cancelButton = dlg.findViewById(R.id.cancel_button);
			
			final ImageButton btnColor1 = dlg.findViewById(R.id.color1_button);
			final ImageButton btnColor2 = dlg.findViewById(R.id.color2_button);
			final ImageButton btnColor3 = dlg.findViewById(R.id.color3_button);
			final ImageButton btnColor4 = dlg.findViewById(R.id.color4_button);
			final ImageButton btnColor5 = dlg.findViewById(R.id.color5_button);
			final ImageButton btnColor6 = dlg.findViewById(R.id.color6_button);

			final ImageButton btnColor7 = dlg.findViewById(R.id.color7_button);
			final ImageButton btnColor8 = dlg.findViewById(R.id.color8_button);

			final ImageButton btnColor9 = dlg.findViewById(R.id.color9_button);


			// The price appears on the purchase button only after the product details query has
			// succeeded; until then the button shows just the caption.
			String rmAdsCaption = getProductPrice();
			if(!rmAdsCaption.equals(""))
				rmAdsCaption = "Purchase Premium" + "\n" + rmAdsCaption;
			else
				rmAdsCaption = "Purchase Premium";

			removeAdsButton.setText(rmAdsCaption);

			// The purchase button is hidden once premium, so doPurchase is not reachable from here
			// for premium users.
			if(mIsPremium)
				removeAdsButton.setVisibility(View.GONE);
			else
				removeAdsButton.setVisibility(View.VISIBLE);

			if(isBlackboard) {
				blackboard.setChecked(true);
				whiteboard.setChecked(false);
			} else {
				whiteboard.setChecked(true);
				blackboard.setChecked(false);
			}
			
			// The nine swatches mirror boardColorList entries 0 to 8, so the list must hold at
			// least nine colours.
			btnColor1.setBackgroundColor(Color.parseColor(boardColorList.get(0)));
			btnColor2.setBackgroundColor(Color.parseColor(boardColorList.get(1)));
			btnColor3.setBackgroundColor(Color.parseColor(boardColorList.get(2)));
			btnColor4.setBackgroundColor(Color.parseColor(boardColorList.get(3)));
			btnColor5.setBackgroundColor(Color.parseColor(boardColorList.get(4)));
			btnColor6.setBackgroundColor(Color.parseColor(boardColorList.get(5)));
			btnColor7.setBackgroundColor(Color.parseColor(boardColorList.get(6)));
			btnColor8.setBackgroundColor(Color.parseColor(boardColorList.get(7)));
			btnColor9.setBackgroundColor(Color.parseColor(boardColorList.get(8)));
			
			blackboard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					blackboard.setChecked(true);
					whiteboard.setChecked(false);
					// Re-running initializeInterface resets paint, brush and erase state as well
					// as the colours, then the choice is persisted for the next launch.
					isBlackboard = true;
					initializeInterface();
					
					SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
					SharedPreferences.Editor prefEdit = sharedPref.edit();
					prefEdit.putBoolean("IS_BLACKBOARD", isBlackboard);
					prefEdit.commit();
					
					dlg.dismiss();
				}
			});
			
			whiteboard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					whiteboard.setChecked(true);
					blackboard.setChecked(false);
					isBlackboard = false;
					initializeInterface();
					
					SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
					SharedPreferences.Editor prefEdit = sharedPref.edit();
					prefEdit.putBoolean("IS_BLACKBOARD", isBlackboard);
					prefEdit.commit();
					
					dlg.dismiss();
				}
			});
			
			// Swatch n edits boardColorList entry n-1 and paintLayout child n; the index is
			// 1-based to match those keys.
			btnColor1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setBoardPaintColor(view, 1);
				}
			});
			
			btnColor2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setBoardPaintColor(view, 2);
				}
			});
			
			btnColor3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setBoardPaintColor(view, 3);
				}
			});
			
			btnColor4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setBoardPaintColor(view, 4);
				}
			});
			
			btnColor5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setBoardPaintColor(view, 5);
				}
			});

			btnColor6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setBoardPaintColor(view, 6);
				}
			});
			
			btnColor7.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setBoardPaintColor(view, 7);
				}
			});

			btnColor8.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setBoardPaintColor(view, 8);
				}
			});
			
			btnColor9.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setBoardPaintColor(view, 9);
				}
			});

			loadPicButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Non-premium users get the purchase alert instead of the picker; premium
					// users go through the read-permission check first.
					if(mIsPremium) {
						dlg.dismiss();
						
						if (hasStorageReadPermission())
							selectPhoto();
						else
							askStorageReadPermission();
					}else {
						showPremiumPurchaseAlert();
					}
				}
			});
			
			removeAdsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dlg.dismiss();
					
					// Starts the billing flow only if the product details have already arrived.
					doPurchase(SKU_PREMIUM);
				}
			});
			
			rateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dlg.dismiss();
					// Opens the store page for this package; any failure to start an activity is
					// caught so the click never crashes.
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
							+ getApplicationContext().getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dlg.dismiss();
					AlertDialog.Builder aboutDialog = new AlertDialog.Builder(MainActivity.this);
				    aboutDialog.setTitle("Help");
				    aboutDialog.setMessage("This app allows you to draw on a simple blackboard (or whiteboard)." +
				    		" You can use it for drawing, jotting down, illustrations, math calculations and etc." +
				    		" The key features are:" + "\n" +
				    		"- You have various brush size and color options." + "\n" +
				    		"- You can save your drawing to your device Gallery." + "\n" +
				    		"- The device screen never goes off while you are using the app." + "\n" +
				    		"The premium purchase removes all ads and enables setting the favorite paint colors," +
				    		" as well as loading photos.");
				    aboutDialog.setCancelable(true);
				    aboutDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.cancel();
				        }
				    });

				    aboutDialog.show();
				}
			});
			
			policyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dlg.dismiss();
					Uri uri = Uri.parse("http://policy.example/PolicyFiles/policy_simple_blackboard.html");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dlg.cancel();
				}
			});
			
			dlg.show();
			
		}
	}
	
	/**
	 * Shows image picker.
	 */
	public void selectPhoto() {
		// ACTION_PICK with an image MIME type; the chosen URI comes back through
		// selectPhotoActivityResultLauncher.
		Intent intent = new Intent(Intent.ACTION_PICK);
		
		intent.setType("image/*");
    	selectPhotoActivityResultLauncher.launch(intent);
	}
	
	/**
	 * Shows a confirm dialog, and saves the drawing to the gallery of the
	 * device on positive answer.
	 */
	private void saveDrawing() {
		AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
	    saveDialog.setTitle("Save Drawing");
	    saveDialog.setMessage("Do you want to save drawing to your device Gallery?");
	    saveDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int which) {
	        	//save drawing
	    		drawView.prepareSaveDrawing();
	    		// prepareSaveDrawing runs before getCanvasBitmap so the bitmap taken reflects
	    		// whatever that method sets up.
	    		saveImage(drawView.getCanvasBitmap(), "Simple Blackboard");
	    		
	    		// An interstitial follows a save only for non-premium users and only when one has
	    		// finished loading.
	    		if (!mIsPremium && mInterstitialAd != null) {
	                mInterstitialAd.show(MainActivity.this);
	            }
	        }
	    });

	    saveDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	    });

	    //Create the alert dialog using alert dialog builder
	    AlertDialog alert = saveDialog.create();
	    //Finally, display the dialog
	    alert.show();
	}
	
	/**
	 * Opens a dialog for changing the paint color to a desired one.
	 * 
	 * @param parentView	Parent view of the caller.
	 * @param index			Index of the color in the list.
	 */
	public void setBoardPaintColor(final View parentView, final int index) {
		// Custom board colours are a premium feature; everyone else gets the purchase alert.
		if(mIsPremium) {
			final Dialog dlg = new Dialog(MainActivity.this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setCancelable(true);
			dlg.setContentView(R.layout.more_color);
			LinearLayout layout = dlg.findViewById(R.id.more_paint_colors);
			Button cancelButton = dlg.findViewById(R.id.cancel_button);
			
			// Same dialog layout as the extra paint colours, but a click here replaces a board
			// colour instead of selecting paint.
			for(int row=0; row<layout.getChildCount()-1; row++) {
				LinearLayout currLayout = (LinearLayout)layout.getChildAt(row);
				
				for(int col=0; col<currLayout.getChildCount(); col++) {
					Button buttonView = (Button)currLayout.getChildAt(col);
					buttonView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						    String color = view.getTag().toString();
						    
						    // Updates the list, the settings swatch, the top-row paint button and
						    // the stored preference together, so all four stay in step.
						    boardColorList.set(index-1, color);
						    
						    parentView.setBackgroundColor(Color.parseColor(color));
						    
						    // Setting the tag matters because paintClicked reads the colour from
						    // the tag, not from the background.
						    ImageButton imgView = (ImageButton)paintLayout.getChildAt(index);
						    
						    imgView.setBackgroundColor(Color.parseColor(color));
						    imgView.setTag(color);
						    
						    SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
							SharedPreferences.Editor prefEdit = sharedPref.edit();
							prefEdit.putString("BOARD_COLOR" + index, color);
							prefEdit.commit();
							
							dlg.dismiss();
						}
					});
				}
			}
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dlg.cancel();
				}
			});
			dlg.show();
		}else {
			showPremiumPurchaseAlert();
		}
	}
	
	/**
	 * Shows an alert dialog about the necessity of the premium purchase.
	 */
	public void showPremiumPurchaseAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Premium Purchase Required");
		builder.setMessage("Premium purchase is required to access this feature.");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		builder.show();
	}

	/**
	 * Listens to paint color clicks.
	 * Will be executed when you choose any colors at the top of the screen.
	 * 
	 * @param view	The clicked button.
	 */
	public void paintClicked(View view){
	    //use chosen color
		
		eraseBtn.setBackgroundColor(viewBackgroundColor);
		
		// The colour string comes from the button's tag, which initializeInterface and
		// setBoardPaintColor keep equal to its background colour.
		ImageButton imgView = (ImageButton)view;
	    String color = view.getTag().toString();
	    drawView.setColor(color);
	    
	    // The previous selection is unmarked before the new button is marked, so a repeated click
	    // on the same button still ends up marked.
	    if(isBlackboard) {
	    	currPaint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_blackboard, null));
	    	imgView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_pressed_blackboard, null));
	    } else {
	    	currPaint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_whiteboard, null));
	    	imgView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paint_pressed_whiteboard, null));
	    }
	    
	    currPaint = imgView;
	    // Choosing any paint leaves erase mode and restores the last paint brush size.
	    eraseMode = false;
	    drawView.setBrushSize(lastPaintBrushSize);
	    setBrushSizeView(lastPaintBrushSize);
	}
	
	/**
	 * Sets the visual of the selected brush size.
	 * 
	 * @param selected	The selected brush size
	 */
	public void setBrushSizeView(float selected) {
		ImageButton selectedBtn;
		
		// Matching is exact float equality against the preset sizes, which works because every
		// stored size is one of these fields.
		if(selected == xxsmallBrush) {
			selectedBtn = xxsmallBrushBtn;
		} else if(selected == xsmallBrush) {
			selectedBtn = xsmallBrushBtn;
		} else if(selected == smallBrush) {
			selectedBtn = smallBrushBtn;
		} else if(selected == mediumBrush) {
			selectedBtn = mediumBrushBtn;		
		} else if(selected == largeBrush) {
			selectedBtn = largeBrushBtn;
		} else {
			// A size that matches no preset highlights the small brush button.
			selectedBtn = smallBrushBtn;
		}
		
		// currBrushSize is never null here because initializeInterface sets it before any click
		// can arrive.
		currBrushSize.setBackgroundColor(viewBackgroundColor);
	    selectedBtn.setBackgroundColor(selectionColor);
	    
	    currBrushSize = selectedBtn;
	}

	/**
	 * Draws the received picture.
	 * 
	 * @param selectedImageUri
	 */
	public void setSelectedPhoto(Uri selectedImageUri) {
		InputStream imageStream = null;
		Bitmap background = null;
		
		try {
			// A stream from the content resolver cannot be rewound, so the URI is opened twice:
			// once to read the size, once to decode.
			imageStream = getContentResolver().openInputStream(selectedImageUri);
			
			BitmapFactory.Options sizeOnlyOptions = new BitmapFactory.Options();
			// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
			// allocated.
			sizeOnlyOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(imageStream, null, sizeOnlyOptions);
			imageStream.close();
			
			imageStream = getContentResolver().openInputStream(selectedImageUri);
			
			BitmapFactory.Options loadOptions = new BitmapFactory.Options();
			loadOptions.inJustDecodeBounds = false;
			// The first pass's width drives the power-of-two downscale for the real decode.
			loadOptions.inSampleSize = calculateInSampleSize(sizeOnlyOptions);
			
			background = BitmapFactory.decodeStream(imageStream, null, loadOptions);
			imageStream.close();
			
			// decodeStream returns null for data it cannot decode; in that case the board is left
			// unchanged.
			if(background!= null) {
				drawView.loadDrawing(background);
				
				// The decoded bitmap is recycled right after loadDrawing returns, so it must not
				// be used after this point.
				background.recycle();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calculates the sample size of a loaded photo.
	 * It is responsible not to load the photo with large sizes.
	 * 
	 * @param options
	 * @return
	 */
	public int calculateInSampleSize(BitmapFactory.Options options) {
		// Example: a 4000-pixel-wide photo on a 1080-pixel screen: 4000/1/2 = 2000 ≥ 1080 gives 2,
		// then 4000/2/2 = 1000 < 1080 stops, so the result is 2.
		int inSampleSize = 1;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screen_width = metrics.widthPixels;
		
		// Doubles the sample size while the halved image is still at least as wide as the screen.
		while (options.outWidth / inSampleSize / 2 >= screen_width)
		         inSampleSize *= 2;

		// Always a power of two and at least 1; only width is compared, height is not considered.
		return inSampleSize;
	}

	/**
	 * Saving the image of the board to the device's gallery. It specifies the saving
	 * method based on the API version.
	 * 
	 * @param bitmap		The image.
	 * @param folderName	The folder in the gallery to save the image into.
	 */
	private void saveImage(Bitmap bitmap, String folderName) {
		// Android 10 (Q) and later use a MediaStore insert with a relative path; older versions
		// write a file directly and then register it.
		ContentResolver resolver = getContentResolver();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues contentValues = contentValues();
			// Puts the image under Pictures/folderName in shared storage.
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName);
			// IS_PENDING keeps the row hidden from other apps while the bytes are being written.
			contentValues.put(MediaStore.Images.Media.IS_PENDING, true);
			Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

			if (imageUri != null) {
				try {
					// openOutputStream may return null, in which case saveImageToStream writes
					// nothing but the row is still marked not pending.
					OutputStream outputStream = resolver.openOutputStream(imageUri);
					saveImageToStream(bitmap, outputStream);
					// Clearing the pending flag with an update publishes the finished image.
					contentValues.put(MediaStore.Images.Media.IS_PENDING, false);
					resolver.update(imageUri, contentValues, null, null);
				} catch (IOException e) {
					e.printStackTrace();
					// A failed write removes the half-created row so no empty entry stays in the
					// gallery.
					resolver.delete(imageUri, null, null);
					Toast.makeText(this, "The drawing could not be saved.", Toast.LENGTH_LONG).show();
				}
			}

		} else {
			// Pre-Q path: a folder named folderName at the root of external storage, which is why
			// the write permission is checked first on these versions.
			String imagesDir = Environment.getExternalStorageDirectory().toString() + File.separator + folderName;
			File file = new File(imagesDir);
			
			if (!file.exists()) {  // Check if not exists. The parent folder.
				file.mkdirs();
			}
			
			// Millisecond timestamp names give each save its own file; two saves in the same
			// millisecond would share a name.
			String timeStamp = String.valueOf(System.currentTimeMillis());
			String fileName = timeStamp + ".png";
			
			File imageFile = new File(file, fileName);
	
			try {
				OutputStream fout = new FileOutputStream(imageFile);
				saveImageToStream(bitmap, fout);
				
				if (imageFile.getAbsolutePath() != null) {
					ContentValues values = contentValues();
					// Registers the written file by absolute path so it appears in the gallery.
					values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
					resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Required content set for saving the image file.
	 * 
	 * @return	Set of the actual stream content.
	 */
	private ContentValues contentValues() {
		// Shared metadata for both save paths: PNG type and the time added.
		ContentValues values = new ContentValues();
		
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
		// DATE_ADDED is in seconds, hence the division by 1000; DATE_TAKEN below is in
		// milliseconds.
		values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		}
		
		return values;
	}
	
	/**
	 * Saves the image to a file or the gallery of the device.
	 * 
	 * @param bitmap	The image.
	 * @param stream	The output stream to save the image into.
	 */
	private void saveImageToStream(Bitmap bitmap, OutputStream stream) {
		// A null stream is skipped silently; otherwise the stream is closed after compressing, so
		// callers must not reuse it.
		if (stream != null) {
			try {
				// PNG is lossless, so the quality value does not reduce the image.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        
        // Refreshes ownership on every return to the activity, but only once the billing
        // connection is ready.
        if(!(mBillingClient == null)&& mBillingClient.isReady()){
            queryPurchases();
        }
        
        // Premium users never see an ad on resume.
        if(!mIsPremium) {
        	// The first resume after onCreate only clears the flag, so no ad appears at launch.
        	if (isStart)
                isStart = false;
            else {
                if(mInterstitialAd != null) {
                    // Setting the flag again before showing makes the next resume, such as the one
                    // after the ad closes, skip the ad instead of showing another.
                    isStart = true;
                	mInterstitialAd.show(this);
                }
            }
        }
    }
    
    private void setupBillingClient(){
        // This activity is the purchases listener, so results of launchBillingFlow arrive in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(MainActivity.this).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // All billing work starts only after a successful connection; a failed setup or
                // disconnect leaves the cached premium flag in place.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getAvailableProducts();
                	// Premium is cleared first and set again by queryPurchases only if an owned
                	// premium purchase is found, so a flag no longer backed by a purchase does not
                	// survive.
                	setIsPremium(false);
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    /**
     * Fetches details for the ids in mSkuList; they arrive asynchronously and are needed by
     * getProductPrice and doPurchase.
     */
    private void getAvailableProducts() {
        /*
                Ads-Free Purchase (id: simpleblackboard_remove_ads)
         */

        if (mBillingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                        .setSkusList(mSkuList)
                                        .setType(BillingClient.SkuType.INAPP)
                                        .build();
            mBillingClient.querySkuDetailsAsync(params,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                        	// Process the result.
                        	if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The whole list is replaced, so only the latest successful query
                                // is kept.
                                mSkuDetailsList = skuDetailsList;
                            }
                        }
                    });
        }
    }
    
    /**
     * Returns the formatted price of the first product, or an empty string while details have not
     * arrived.
     */
    public String getProductPrice() {
    	if(mSkuDetailsList.size() > 0)
    		return mSkuDetailsList.get(0).getPrice();
    	else
    		return "";
    }
    
    /**
     * Every returned in-app purchase goes through handlePurchase, which sets premium and
     * acknowledges as needed.
     */
    private void queryPurchases(){
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            	if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        });
    }
    
    /**
     * Finds the details object for the requested id; when details have not loaded or the id is
     * absent, nothing happens and no message is shown.
     */
    private void doPurchase(String product) {
    	for(int i=0; i<mSkuDetailsList.size(); i++) {
    		SkuDetails currSku = mSkuDetailsList.get(i);
    		
    		if (product.equals(currSku.getSku())) {
		         BillingFlowParams flowPurchase = BillingFlowParams.newBuilder()
		         .setSkuDetails(currSku)
		         .build();
	
		         // The outcome is delivered later to onPurchasesUpdated, not returned here.
		         mBillingClient.launchBillingFlow(this, flowPurchase);
	
		         break;
    		}
    	}
    }
    
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        // Only a successful update with a non-null list is processed; a cancelled or failed
        // purchase changes nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

        } else {

        }
    }
    
    /**
     * Only completed purchases grant premium; pending and unspecified states are left alone until
     * a later query reports them as purchased.
     */
    void handlePurchase(Purchase purchase) {
    	int purchaseState = purchase.getPurchaseState(); 
    	
    	if (purchaseState == Purchase.PurchaseState.PURCHASED) { 
    		// Only the first product id of the purchase is checked against SKU_PREMIUM.
    		if (SKU_PREMIUM.equals(purchase.getSkus().get(0))) {
    			doRemoveAds();
    		} 
    		// Acknowledging marks the purchase as received; the result comes back to
    		// onAcknowledgePurchaseResponse because this activity is the listener.
    		if(!purchase.isAcknowledged()) { 
    			AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    		} 
    	} else if (purchaseState == Purchase.PurchaseState.PENDING) { } else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) { } 
    }
    
    /**
     * Only logs a successful acknowledgement; a failed one has no effect here, and the purchase is
     * acknowledged again the next time it is handled unacknowledged.
     */
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) { 
    	int responseCode = billingResult.getResponseCode(); 
    	
    	if (responseCode == BillingClient.BillingResponseCode.OK) { 
    		Log.d("Hurraaaay", "Purchase acknowledged!"); 
    	} 
    }
	
	/**
	 * Changing the mIsPremium flag. Is useful to check if the user has already purchased the
	 * premium subscription or not.
	 * 
	 * @param isPremium
	 */
	public void setIsPremium(boolean isPremium) {
		// The flag is written to preferences right away so the next launch starts from it before
		// billing has connected.
		mIsPremium = isPremium;
		
		SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = sharedPref.edit();
		prefEdit.putBoolean("isPremium", mIsPremium);
		prefEdit.commit();
	}
	
	/**
	 * Marks the user as premium, which removes the ads.
	 */
	public void doRemoveAds() {
		// Only stores the flag; an ad already loaded stays in mInterstitialAd, but every show is
		// guarded by mIsPremium.
		setIsPremium(true);
	}
	
	/**
	 * Counts launches in launchCount and requests the in-app review flow once, on the tenth
	 * launch; after that hasAskedRating stops all counting.
	 */
	public void askRating() {
		SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		boolean hasAskedRating = sharedPref.getBoolean("hasAskedRating", false);
		
		if (!hasAskedRating) {
			SharedPreferences.Editor editor = sharedPref.edit();
			// Example: a stored count of 9 becomes 10 here, which triggers the review request
			// below.
			int numberOfLaunches = sharedPref.getInt("launchCount", 0) + 1;
			
			// Exactly 10 is tested, so a count beyond 10 would never trigger; the reset below
			// keeps it within range.
			if (numberOfLaunches == 10) {
				ReviewManager manager = ReviewManagerFactory.create(this);
				
				Task<ReviewInfo> request = manager.requestReviewFlow();
				
				// The review info request is asynchronous; the flow is launched only if it
				// succeeds, and any exception is caught so a review failure cannot crash the app.
				request.addOnCompleteListener(requestTask -> {
					try {
						if (requestTask.isSuccessful()) {
							ReviewInfo reviewInfo = requestTask.getResult();
							
							Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
							
							flow.addOnCompleteListener(launchTask -> { });
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				});

				// The prompt is marked as asked as soon as it is requested, whether or not the
				// review flow actually appears.
				editor.putBoolean("hasAskedRating", true);
				numberOfLaunches = 0;
			}
			
			// The count, or its reset to 0, is committed synchronously together with the asked
			// flag.
			editor.putInt("launchCount", numberOfLaunches);
			editor.commit();
		}
	}
}
