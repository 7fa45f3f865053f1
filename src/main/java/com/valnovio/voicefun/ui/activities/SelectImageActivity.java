/*
 * Lets the user choose a picture for a greeting category from a grid, or supply one from the
 * gallery or camera. The grid holds a picker cell followed by the category's images. Tapping an
 * image not yet on the device downloads it through FileUtils.DownloadTask, records it in the
 * database and refreshes the grid. Tapping a downloaded image toggles the selection that shows the
 * Done item, and Done returns the image's index in the category. A picked or captured photo is
 * decoded at reduced size, turned upright from its EXIF orientation, watermarked, compressed to
 * JPEG and passed to AppUtils.saveAndConfirmImage with this activity as listener. onMessage then
 * returns the resulting image_path and finishes.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.ImageGridAdapter;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.listeners.ResultListener;
import com.valnovio.voicefun.models.Greeting;
import com.valnovio.voicefun.models.ImageEntry;
import com.valnovio.voicefun.models.ImageItem;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SelectImageActivity extends BaseActivity implements ResultListener {

    /**
     * One temp file shared by two routes: the camera writes its photo here, and gallery streams
     * without a file path are copied here.
     */
    private String tempImagePath;
    private Menu optionsMenu;
    private MenuItem doneMenuItem;
    private Greeting category;
    /**
     * Holds one entry more than images, the picker cell at index 0, so grid position p corresponds
     * to images index p - 1.
     */
    private ArrayList<ImageEntry> imageList;
    private ArrayList<ImageItem> images;
    private MainDatabaseHelper imageDbHelper;
    private ImageGridAdapter imageAdapter;
    private AppPrefs userSession;
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);
        imageDbHelper = new MainDatabaseHelper(this);
        userSession = AppPrefs.getInstance(this);
        tempImagePath = FileUtils.getTempImageFile();
        // The camera writes the full-size photo to this content URI given as EXTRA_OUTPUT. The
        // authority string must match the FileProvider declared for the app.
        imageUri = FileProvider.getUriForFile(this, "com.valnovio.voicefun.fileprovider", new File(tempImagePath));
        // The category extra is required; images comes from it and is read at once.
        category = (Greeting) getIntent().getSerializableExtra("category");
        images = category.getImages();
        imageList = new ArrayList<ImageEntry>();
        // first grid cell opens the gallery/camera chooser
        ImageEntry imageEntry = new ImageEntry();
        imageEntry.setImageId(-1);
        imageList.add(0, imageEntry);
        for (int i = 0; i < images.size(); i++) {
            imageEntry = new ImageEntry();
            imageEntry.setImageId(images.get(i).getId());
            imageEntry.setThumbnailPath(images.get(i).getThumbnailPath());
            imageEntry.setImagePath(images.get(i).getImagePath());
            imageList.add(imageEntry);
        }
        final GridView imagesLayout = (GridView) findViewById(R.id.gridViewImages);
        imageAdapter = new ImageGridAdapter(this, imageList);
        imagesLayout.setAdapter(imageAdapter);
        imagesLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // Without storage read permission the tap only requests it with code 13, and
                    // the user has to tap the cell again.
                    int permissionStatus = PermissionUtils.getPermissionStatus(SelectImageActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permissionStatus == PermissionUtils.PermissionStatus.GRANTED) {
                        Intent photoPickerIntent = new Intent();
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent.setAction(Intent.ACTION_PICK);
                        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // The gallery pick is the chooser's main intent and the camera is added as
                        // an extra option. Both answer with request code 5, so onActivityResult
                        // has to tell them apart.
                        Intent chooseImage = Intent.createChooser(photoPickerIntent, "Select Gallery or Camera");

                        chooseImage.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickSelectImageUploading, null);
                        startActivityForResult(chooseImage, 5);
                    } else {
                        ActivityCompat.requestPermissions(SelectImageActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
                    }
                } else {
                    // This is the same object downloadImage later updates, so the cell shows the
                    // downloading flag set just below.
                    ImageEntry image = imageList.get(position);
                    // A null path means the image is not on the device yet. The cell is marked as
                    // downloading and can't be selected until the download succeeds.
                    if (image.getImagePath() == null) {
                        image.setDownloading(true);
                        imageAdapter.notifyDataSetChanged();
                        downloadImage(image, position);
                    } else {
                        imagesLayout.clearChoices();
                        // Tapping the selected cell again clears the selection. The Done item is
                        // visible only while a selection exists.
                        if (selectedIndex == position) {
                            selectedIndex = -1;
                        } else {
                            selectedIndex = position;
                        }
                        imageAdapter.setSelectedPosition(selectedIndex);
                        imageAdapter.notifyDataSetChanged();
                        if (selectedIndex != -1) {
                            doneMenuItem.setVisible(true);
                        } else {
                            doneMenuItem.setVisible(false);
                        }
                    }
                }
            }

        });
    }

    /**
     * Grid position of the selected image, counting the picker cell, or -1 when nothing is
     * selected.
     */
    int selectedIndex = -1;

    /**
     * Fetches one category image into its local file. position is a grid position, hence the - 1
     * when reading images.
     */
    private void downloadImage(final ImageEntry entry, final int position) {
        final ImageItem imageItem = images.get(position - 1);
        final File imageFile = new File(FileUtils.getImagePath(imageItem.getId(), imageItem.getCategoryId()));
        String url = ApiUrls.getCategoryImageUrl(userSession.getRegId(), imageItem.getId());
        // The filter receives the task's JSON result. On a true "status" the path is stored on
        // both the item and the entry and saved through the database helper. In both outcomes the
        // downloading flag is cleared and the grid refreshed.
        FileUtils.DownloadTask task = new FileUtils.DownloadTask(this, false, url, imageFile, new JsonFilter() {
            @Override
            public boolean matches(JSONObject object) {
                try {
                    if (object.getBoolean("status")) {
                        imageItem.setImagePath(imageFile.getAbsolutePath());
                        entry.setImagePath(imageFile.getAbsolutePath());
                        imageDbHelper.saveCategoryImage(imageItem, null);
                        imageList.get(position).setImagePath(entry.getImagePath());
                        imageList.get(position).setDownloading(false);
                        imageAdapter.notifyDataSetChanged();
                    } else {
                        imageList.get(position).setDownloading(false);
                        imageAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        task.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Done item starts hidden and is shown only by a selection in the grid click handler.
        getMenuInflater().inflate(R.menu.pick_image_activity, menu);
        optionsMenu = menu;
        doneMenuItem = optionsMenu.findItem(R.id.menuItemDoneButton);
        doneMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.menuItemDoneButton:
                Intent i = new Intent();
                // Converts the grid position to an index in the category's images. For example, a
                // selection at position 3 is returned as position 2.
                final int finalSelectedPosition = selectedIndex - 1;
                i.putExtra("position", finalSelectedPosition);
                setResult(Activity.RESULT_OK, i);
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickSelectImageSelected, null);
                finish();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap;
        // Request code 5 covers both gallery and camera. A "data" extra, an intent without a URI
        // or a missing data intent means the camera answered, and the photo is read from
        // tempImagePath. Otherwise data carries a gallery URI.
        if (requestCode == 5 && resultCode == RESULT_OK && data != null) {
            // && binds tighter than ||, so this reads: no URI, or a non-null "data" extra.
            if (data.getData() == null || data.getExtras() != null && data.getExtras().get("data") != null) {
                String filePath = tempImagePath;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the dimensions. They set the sample size for the real
                // decode so large photos are not loaded at full size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);

                // The sample size shrinks the decode. For example, a sample size of 4 turns a 4000
                // × 3000 photo into 1000 × 750.
                options.inSampleSize = AppUtils.calculateInSampleSize(options, 512, 512);
                options.inJustDecodeBounds = false;
                Bitmap bitmap1 = BitmapFactory.decodeFile(filePath, options);
                try {
                    ExifInterface exif = new ExifInterface(filePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    // Only 90, 180 and 270 are handled. Other orientation values leave the matrix
                    // as identity, so the image keeps its pixels as stored.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    }
                    // Applies the rotation with filtering into a new bitmap. The watermark is then
                    // drawn on the upright result.
                    bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
                    bitmap1 = AppUtils.addWatermark(SelectImageActivity.this, bitmap1);
                } catch (Exception e) {
                    // keep the bitmap as far as it got
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 JPEG bytes and the bitmap go to saveAndConfirmImage. This activity
                // is the ResultListener, so onMessage finishes the screen with the result.
                bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                AppUtils.saveAndConfirmImage(this, stream.toByteArray(), bitmap1, this);
            } else {
                Log.i("DATA from GAllery", "" + data.getDataString());
                String imagePath = "";
                final Uri uri = data.getData();
                // Resolves the gallery URI to a file path through the content resolver. A null
                // cursor falls back to the URI's own path.
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor == null) {
                    imagePath = uri.getPath();
                } else {
                    cursor.moveToFirst();
                    // When the DATA column is absent, getColumnIndex gives -1 and getString
                    // throws, which leads into the recovery below.
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    try {
                        imagePath = cursor.getString(idx);
                        Log.i("GETPATH FROM URI", uri.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Google Photos URIs wrap the real media store URI; recover it from the encoded string
                        if (data.getDataString().contains("com.google.android.apps.photos")) {
                            String decodedUri;
                            try {
                                decodedUri = URLDecoder.decode(data.getDataString(), "utf-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                // Each early return in this recovery leaves the activity open with
                                // no result and no message.
                                return;
                            }
                            Log.i("UNUSAEVBE", decodedUri);
                            // The Google Photos recovery rebuilds a media store URI from the
                            // encoded string. For example, a decoded string containing
                            // ".../external/images/media/42/ACTUAL..." gives the path
                            // "external/images/media/42", which is queried under the "media"
                            // authority.
                            int start = decodedUri.indexOf("external/");
                            if (start == -1) {
                                return;
                            }
                            int end = decodedUri.indexOf("/ACTUAL");
                            if (end == -1) {
                                end = decodedUri.indexOf("/NO_");
                                if (end == -1) {
                                    return;
                                }
                            }
                            String path = decodedUri.substring(start, end);
                            Uri.Builder builder = uri.buildUpon();
                            builder.path(path);
                            // Only the path and authority are replaced; the scheme and other parts
                            // come from the original URI.
                            builder.authority("media");
                            final Uri newUri = builder.build();
                            Log.i("RECOVERED IMAGE URI", newUri.toString());
                            cursor = getContentResolver().query(newUri, null, null, null, null);
                            if (cursor == null) {
                                imagePath = uri.getPath();
                            } else {
                                cursor.moveToFirst();
                                idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                try {
                                    imagePath = cursor.getString(idx);
                                } catch (Exception e2) {
                                    return;
                                }
                                cursor.close();
                            }
                        }
                    }
                    // Closes whichever cursor the variable holds at this point, the original one
                    // or the one from the recovered URI.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Providers without a file path (no DATA column, or an empty one) hand the picture
                // over as a stream, which is copied to the temp file and read from there.
                if (imagePath == null || imagePath.isEmpty()) {
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(tempImagePath)) {
                        FileUtils.copyStream(in, out);
                        imagePath = tempImagePath;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("PICTURE PATH", "" + imagePath);

                // Same two-pass downscaled decode as the camera branch, but from the resolved path
                // or the stream copy.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                options.inSampleSize = AppUtils.calculateInSampleSize(options, 512, 512);
                options.inJustDecodeBounds = false;
                Bitmap bitmap1 = BitmapFactory.decodeFile(imagePath, options);
                // Nothing could be decoded from the path, so there is no picture to save.
                if (bitmap1 == null) {
                    Toast.makeText(this, "Image couldn't be loaded!", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    ExifInterface exif = new ExifInterface(imagePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    }
                    bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
                    bitmap1 = AppUtils.addWatermark(SelectImageActivity.this, bitmap1);
                } catch (Exception e) {
                    // keep the bitmap as far as it got
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                AppUtils.saveAndConfirmImage(this, stream.toByteArray(), bitmap1, this);
            }
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            String filePath = tempImagePath;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            options.inSampleSize = AppUtils.calculateInSampleSize(options, 512, 512);
            options.inJustDecodeBounds = false;
            Bitmap bitmap1 = BitmapFactory.decodeFile(filePath, options);
            try {
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }
                bitmap = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
                bitmap = AppUtils.addWatermark(SelectImageActivity.this, bitmap);
            } catch (Exception e) {
                // If rotation or watermarking fails, the file is decoded again with the same
                // sample size and saved without rotation or watermark.
                bitmap = BitmapFactory.decodeFile(filePath, options);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            AppUtils.saveAndConfirmImage(this, stream.toByteArray(), bitmap, this);
        }
    }

    @Override
    public void onComplete() {

    }

    /**
     * The message from saveAndConfirmImage is returned unchanged as image_path with RESULT_OK, and
     * the activity finishes.
     */
    @Override
    public void onMessage(String message) {
        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickSelectImageUploaded, null);
        Intent intent = new Intent();
        intent.putExtra("image_path", message);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
