/*
 * Lets the user edit their profile: name, status, gender, date of birth and picture. onCreateView
 * fills the form from AppPrefs and the locally saved picture. The spinner, the date picker and the
 * text fields keep the edited values in the public fields gender, name, status and dob. Tapping
 * save posts those fields as JSON, and they are written back to AppPrefs only once the server
 * acknowledges. A new picture comes from a gallery-or-camera chooser; onActivityResult decodes it,
 * turns it upright from its EXIF orientation, shows it, saves it to the profile picture file and
 * uploads that file.
 */
package com.valnovio.voicefun.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.ui.activities.HomeScreenActivity;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;
import com.valnovio.voicefun.utils.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends Fragment {


	Button saveButton;
	ImageView profileImageView;
	EditText nameEditText;
	Spinner genderSpinner;
	/**
	 * Working copies of the edited profile. getJsonBody sends them, and the save callback copies
	 * them into AppPrefs.
	 */
	public String gender, name, status;
	EditText statusEditText;
	TextView changeDobTextView, dobTextView;
	/**
	 * Date of birth as day/month/year without zero padding, as onDateSet writes it (e.g.
	 * 5/3/1990). parseDate reads the same layout back.
	 */
	public String dob;
	/**
	 * Spinner entries, with index 0 as the placeholder. The gender that is stored and sent is the
	 * entry text itself, so stored values must match these strings for indexOf to find them.
	 */
	List<String> genderOptions;
	private ImageView editProfileImageView;
	AppPrefs userPrefs;
	private AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_edit_profile, container,
				false);

		userPrefs = AppPrefs.getInstance(getContext());
		adView = (AdView) rootView.findViewById(R.id.bannerAdView);
		// The banner ad is requested as soon as the view exists, separately from filling the
		// profile form.
		loadBannerAd();

		editProfileImageView = (ImageView) rootView
				.findViewById(R.id.imageViewEditProfilePicture);
		profileImageView = (ImageView) rootView
				.findViewById(R.id.imageViewProfilePicture);
		dobTextView = (TextView) rootView.findViewById(R.id.editTextDOB);
		statusEditText = (EditText) rootView.findViewById(R.id.editTextStatus);
		nameEditText = (EditText) rootView.findViewById(R.id.editTextName);
		genderSpinner = (Spinner) rootView.findViewById(R.id.spinnerGender);
		changeDobTextView = (TextView) rootView.findViewById(R.id.changeDOBTextView);

		saveButton = (Button) rootView.findViewById(R.id.btnSetProfile);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});

		changeDobTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		genderOptions = new ArrayList<>();
		genderOptions.add("Select");
		genderOptions.add("Male");
		genderOptions.add("Female");


		editProfileImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without read access to external storage, this tap does not open the chooser; the
				// permission is requested through the activity with request code 13 instead.
				if (PermissionUtils.getPermissionStatus(getActivity(),
						Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionUtils.PermissionStatus.GRANTED) {
					Intent galleryIntent = new Intent();
					galleryIntent.setType("image/*");
					galleryIntent.setAction(Intent.ACTION_PICK);

					Intent takePictureintent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// Gallery pick is the main choice, and camera capture is offered next to it
					// through EXTRA_INITIAL_INTENTS. Request code 1 is the code onActivityResult
					// checks for.
					Intent chooserIntent = Intent.createChooser(galleryIntent,
							"Select Gallery or Camera");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							new Intent[]{takePictureintent});
					startActivityForResult(chooserIntent, 1);
				} else {
					ActivityCompat.requestPermissions(
							getActivity(),
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							13);
				}

			}
		});

		// Shows the picture last saved by onActivityResult, if the local file exists.
		String imagePath = FileUtils.getUserProfilePicPath();
		if (new File(imagePath).exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
			profileImageView.setImageBitmap(myBitmap);
		}

		name = AppPrefs.getInstance(getContext()).getUserName();
		nameEditText.setText(name);
		gender = genderOptions.get(1);

		String status = AppPrefs.getInstance(getContext()).getUserStatus();
		this.status = status;
		statusEditText.setText(status);
		dob = AppPrefs.getInstance(getContext()).getUserDOB();
		dobTextView.setText(dob);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_spinner_item, genderOptions);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Preselects the stored gender by its text. For example, a stored "Female" gives indexOf
		// 2. A null gender, or text not in the list, gives -1, which falls back to the placeholder
		// at 0.
		gender = AppPrefs.getInstance(getContext()).getUserGender();
		int selectedPos = -1;
		if (gender != null) {
			Log.i("EDIT PROFILE", gender);
			selectedPos = genderOptions.indexOf(gender);
			Log.i("EDIT PROFILE", gender + selectedPos);
		}

		genderSpinner.setAdapter(spinnerArrayAdapter);

		if (selectedPos == -1)
			selectedPos = 0;
		genderSpinner.setSelection(selectedPos);

		// Keeps gender in step with the spinner, so saveProfile sends whatever is shown, including
		// the placeholder text when position 0 is selected.
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				gender = genderOptions.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				gender = genderOptions.get(0);
			}

		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen to analytics each time the fragment comes to the front, not only
		// when it is created.
		VoiceFunApplication.analytics.setCurrentScreen(getActivity(), "EditProfileFragment", "EditProfileFragment");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the chooser started in onCreateView (code 1), with a successful result and
		// a non-null intent. A cancelled pick leaves the current picture untouched.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && null != data) {


			// A bitmap under "data" in the extras marks a camera capture. A result without it is
			// treated as a gallery pick that carries a content URI.
			if (data.getExtras() != null && data.getExtras().get("data") != null) {
				Bitmap photo = (Bitmap) data.getExtras().get("data");
				// The captured bitmap has no file of its own. It is first inserted into the media
				// store to get a file path that ExifInterface can read.
				String imagePath = getPathFromUri(insertBitmap(getContext(), photo));
				ExifInterface exif;
				// Any failure while reading EXIF or rotating is swallowed, and the unrotated
				// bitmap is used as is.
				try {
					exif = new ExifInterface(imagePath);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Matrix m = new Matrix();
					// Only the three right-angle orientations are handled. Any other value leaves
					// the matrix as identity, so createBitmap yields an unrotated bitmap.
					if ((orientation == ExifInterface.ORIENTATION_ROTATE_180)) {
						m.postRotate(180);
					} else if ((orientation == ExifInterface.ORIENTATION_ROTATE_90)) {
						m.postRotate(90);
					} else if ((orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
						m.postRotate(270);
					}
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(),
							photo.getHeight(), m, true);
				} catch (Exception e1) {
				}
				profileImageView.setImageBitmap(photo);
				// Re-encodes the picture as JPEG at quality 100 and overwrites the local profile
				// picture. Both the upload below and the next onCreateView read this file.
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				FileUtils.saveUserProfilePic(stream.toByteArray());
				try {
					// Uploads the saved file by POST to the profile picture URL for the user's
					// registration id. The filter inspects nothing in the response and returns
					// false.
					new RequestTask(getActivity(), new JsonFilter() {
						@Override
						public boolean matches(JSONObject o) {

							return false;
						}
					})
							.setRequestMode(NetworkConstants.RequestModes.POST)
							.setUrl(
									ApiUrls.getSetProfilePicUrl(userPrefs
											.getRegId()))
							.setBodyFromFile(new File(FileUtils.getUserProfilePicPath()))
							.withProgress("Uploading Profile picture.").start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {

				Log.i("DATA from GAllery", "" + data.getDataString());

				// Get the Image from data
				Uri selectedImage = data.getData();
				String[] filePath = {MediaStore.Images.Media.DATA};

				// A null cursor means the provider could not be queried, so the URI's own path is
				// used as the file path.
				Cursor cursor = getContext().getContentResolver().query(selectedImage, null, null, null, null);

				String picturePath;
				if (cursor == null) {
					picturePath = selectedImage.getPath();
				} else {

					// For media store images, the DATA column holds a file path. If reading that
					// column throws, the catch below tries to recover a media store URI.
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePath[0]);
					picturePath = "";
					try {
						picturePath = cursor.getString(columnIndex);
						Log.i("GETPATH FROM URI", selectedImage.getPath());
					} catch (Exception e) {
						e.printStackTrace();

						if (data.getDataString().contains("com.google.android.apps.photos")) {

							String url = "";
							try {
								url = URLDecoder.decode(data.getDataString(), "utf-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
								// Each return in this recovery leaves the shown picture unchanged
								// and uploads nothing.
								return;
							}
							Log.i("UNUSAEVBE", url);
							int startIndex = url.indexOf("external/");
							if (startIndex == -1) {
								return;
							}
							int endIndex = url.indexOf("/ACTUAL");
							if (endIndex == -1) {
								endIndex = url.indexOf("/NO_");
								if (endIndex == -1) {
									return;
								}
							}
							String imagePath = url.substring(startIndex, endIndex);
							Uri.Builder builder = selectedImage.buildUpon();
							builder.path(imagePath);
							builder.authority("media");
							Uri newUri = builder.build();
							Log.i("RECOVERED IMAGE URI", newUri.toString());

							cursor = getContext().getContentResolver().query(newUri, null, null, null, null);
							if (cursor == null) {
								picturePath = selectedImage.getPath();
							} else {
								cursor.moveToFirst();
								int columnIndex2 = cursor.getColumnIndex(filePath[0]);
								try {
									picturePath = cursor.getString(columnIndex2);
								} catch (Exception e2) {
									return;
								}
								cursor.close();
							}
						}
					}
					if (cursor != null)
						cursor.close();
				}
				// Providers without a file path (no DATA column, or an empty one) hand the picture
				// over as a stream, which is copied to the temp file and read from there.
				if (picturePath == null || picturePath.isEmpty()) {
					try (InputStream in = getContext().getContentResolver().openInputStream(selectedImage);
						 OutputStream out = new FileOutputStream(FileUtils.getTempImageFile())) {
						FileUtils.copyStream(in, out);
						picturePath = FileUtils.getTempImageFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.i("PICTURE PATH", "" + picturePath);

				// Decodes in two passes. The first pass, with inJustDecodeBounds, only fills
				// outWidth and outHeight, which set the sample factor. The second pass decodes the
				// pixels at roughly a 256-pixel scale.
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picturePath, o);

				o.inSampleSize = calculateInSampleSize(o, 256, 256);

				o.inJustDecodeBounds = false;
				Bitmap photo = BitmapFactory.decodeFile(picturePath, o);
				// Nothing could be decoded from the path, so the picture stays as it was.
				if (photo == null) {
					Toast.makeText(getActivity(), "Image couldn't be loaded!", Toast.LENGTH_SHORT).show();
					return;
				}
				ExifInterface exif;
				try {
					// Orientation is read from the original file, because the sampled bitmap
					// carries no EXIF data.
					exif = new ExifInterface(picturePath);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Matrix m = new Matrix();
					if ((orientation == ExifInterface.ORIENTATION_ROTATE_180)) {
						m.postRotate(180);
					} else if ((orientation == ExifInterface.ORIENTATION_ROTATE_90)) {
						m.postRotate(90);
					} else if ((orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
						m.postRotate(270);
					}
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(),
							photo.getHeight(), m, true);
				} catch (Exception e2) {
				}
				profileImageView.setImageBitmap(photo);

				// Same save-then-upload step as the camera branch, so both sources end in the same
				// profile picture file.
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				FileUtils.saveUserProfilePic(stream.toByteArray());
				try {
					new RequestTask(getActivity(), new JsonFilter() {
						@Override
						public boolean matches(JSONObject o) {

							return false;
						}
					})
							.setRequestMode(NetworkConstants.RequestModes.POST)
							.withProgress("Uploading Profile picture.")
							.setUrl(
									ApiUrls.getSetProfilePicUrl(userPrefs
											.getRegId()))
							.setBodyFromFile(new File(FileUtils.getUserProfilePicPath())).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns the content URI of a new media store entry that holds the photo. getPathFromUri then
	 * maps that URI to a file path.
	 */
	public Uri insertBitmap(Context context, Bitmap photo) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		/* Save the bitmap to the media store and return its content URI */
		String path = MediaStore.Images.Media.insertImage(
				context.getContentResolver(), photo, "Title", null);

		return Uri.parse(path);
	}

	/**
	 * Returns the DATA column of the first row for the URI, which for media store images is the
	 * file path. It expects the query to return a cursor with at least one row.
	 */
	public String getPathFromUri(Uri uri) {
		String path = "";
		Cursor cursor = getContext().getContentResolver().query(uri, null, null, null,
				null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		path = cursor.getString(idx);
		return path;
	}

	/**
	 * Picks an integer downscale factor from the shorter side, rounded: landscape images divide
	 * height by reqHeight, all others divide width by reqWidth. For example, 1024x768 against
	 * 256x256 gives round(768/256)=3, while 300x200 gives round(200/256)=1, so an image slightly
	 * over the target is not reduced. Images within both limits keep 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
											int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Opens the picker at the current dob, or at 1/1/2000 if dob does not parse. DatePickerDialog
	 * months are 0-based, hence the -1 here and the +1 when writing dob back. For example, dob
	 * "15/8/1990" opens at year 1990, month index 7, day 15.
	 */
	private void showDatePicker() {
		int[] date = parseDate(dob);
		DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				dob = "" + dayOfMonth + "/" + (month + 1) + "/" + year;
				dobTextView.setText(dob);
			}
		}, date[2], date[1] - 1, date[0]);

		dialog.show();
	}

	/**
	 * Splits day/month/year on "/" into {day, month, year}. Anything without exactly three tokens,
	 * or with a non-numeric token, yields the default {1, 1, 2000}.
	 */
	private int[] parseDate(String date) {
		String[] tokens = date.split("/");
		try {
			if (tokens.length == 3) {
				return new int[]{Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]),
						Integer.parseInt(tokens[2])};
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new int[]{1, 1, 2000};
		}
		return new int[]{1, 1, 2000};
	}


	/**
	 * Reads name and status from the text fields at tap time. gender and dob are already current
	 * from the spinner listener and the date picker.
	 */
	public void saveProfile() {

		status = statusEditText.getEditableText().toString();
		name = nameEditText.getEditableText().toString();
		String version = "";
		try {
			version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		new RequestTask(getActivity())
				.setRequestMode(NetworkConstants.RequestModes.POST)
				.setListener(new JsonFilter() {

					@Override
					public boolean matches(JSONObject response) {
						// An ack of 1 means the profile was saved: only then are the four values
						// written to AppPrefs and the profile screen shown, so a failed save
						// leaves the stored profile as it was. An ack of -1 shows a toast. Any
						// other value does nothing visible, and a missing ack only prints the
						// JSONException.
						try {
							if (response.getInt("ack") == 1) {
								Log.i("Get Profile", "profile done" + dob);
								userPrefs.setUserGender(gender);
								userPrefs.setUserDOB(dob);
								userPrefs.setUserStatus(status);
								userPrefs.setUserName(name);
								((HomeScreenActivity) getActivity()).showFragment(new ProfileFragment(), "Profille");

							} else if (response.getInt("ack") == -1) {
								Toast.makeText(getActivity(), "Profile not updated",
										Toast.LENGTH_LONG).show();

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return false;
					}
				})
				.setUrl(ApiUrls.getSetProfileUrl(userPrefs.getRegId()))
				.setBodyText(getJsonBody())
				.withProgress("Saving Profile").start();
	}


	/**
	 * Builds the request body with the keys name, dob, gender, status and version. version is the
	 * app's versionName, left empty if the package lookup fails.
	 */
	private String getJsonBody() {
		String version = "";
		try {
			version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("dob", dob);
			json.put("gender", gender);
			json.put("status", status);
			json.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Initializes Mobile Ads with the app id, then loads a default request into the layout's
	 * banner. The listener only logs each ad event.
	 */
	public void loadBannerAd() {
		MobileAds.initialize(getContext(), "ca-app-pub-0000000000000000~0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Code to be executed when an ad finishes loading.
				Log.i("banner_ad", "Ad has been loaded.");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Code to be executed when an ad request fails.
				Log.i("banner_ad", "Ad loading faild with error code: " + errorCode);
			}

			@Override
			public void onAdOpened() {
				Log.i("banner_ad", "Ad has been opened.");
			}

			@Override
			public void onAdClicked() {
				Log.i("banner_ad", "Ad has been clicked.");
			}

			@Override
			public void onAdLeftApplication() {
				Log.i("banner_ad", "Ad application has been opened.");
			}

			@Override
			public void onAdClosed() {
				Log.i("banner_ad", "Ad has been closed.");
			}
		});

	}
}
