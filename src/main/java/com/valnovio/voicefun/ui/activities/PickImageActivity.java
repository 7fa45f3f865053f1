/*
 * Lets the user pick a picture, either from a grid of library images stored in the local database
 * or from the gallery or camera, and returns its file path to the caller in the "image_file_path"
 * result extra. onCreate splits the stored entries into ones that already have a thumbnail and
 * pending ones, starts a thumbnail download for each pending entry, and puts a placeholder entry
 * at grid position 0 that opens the gallery/camera chooser. Tapping a library image either
 * downloads its full image first or toggles the selection, and the selection shows or hides the
 * done menu item, which returns the selected entry's path. Gallery and camera results pass through
 * onActivityResult, which decodes, downsamples, rotates and watermarks the picture and hands the
 * bytes to AppUtils.saveAndConfirmImage. That call reports back through onMessage, which finishes
 * the activity with the saved path.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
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
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.listeners.ResultListener;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.models.ImageEntry;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.AnalyticsEvents;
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

/**
 * Implements ResultListener so that AppUtils.saveAndConfirmImage, which receives this activity as
 * its listener, can deliver the saved path to onMessage.
 */
public class PickImageActivity extends BaseActivity implements ResultListener
{
    /**
     * Reads the visible library images and stores download results, with 2 passed after a
     * thumbnail download and 3 after a full image download.
     */
    private MainDatabaseHelper imageStore;
    /**
     * Supplies the registration id that goes into every library image URL built here.
     */
    private AppPrefs userSession;

    /**
     * Backs the grid adapter: index 0 is the chooser placeholder with id -1, and the entries after
     * it have thumbnails; entries are appended as thumbnail downloads succeed.
     */
    private ArrayList<ImageEntry> libraryImages;
    /**
     * Entries that had no thumbnail path at load time; an entry is removed when its thumbnail
     * download succeeds.
     */
    private ArrayList<ImageEntry> pendingImages;

    /**
     * Content URI of the temp file, given to the camera as EXTRA_OUTPUT so that the captured photo
     * is written to tempImagePath.
     */
    private Uri tempImageUri;
    /**
     * The same temp file as a path; camera results are decoded from it, and provider streams with
     * no file path are copied into it.
     */
    private String tempImagePath;

    private ImageGridAdapter imageAdapter;

    private Menu optionsMenu;
    /**
     * Hidden until a library image with a downloaded full image is selected.
     */
    private MenuItem doneMenuItem;

    /**
     * Grid position of the selected library image, or -1 when nothing is selected; the done item
     * reads libraryImages at this index.
     */
    int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_image);

        userSession = AppPrefs.getInstance(this);

        // Resolved before the grid exists so the URI is ready when position 0 is tapped; the
        // authority string has to match the app's declared FileProvider.
        tempImagePath = FileUtils.getTempImageFile();
        tempImageUri = FileProvider.getUriForFile(this, "com.valnovio.voicefun.fileprovider", new File(tempImagePath));

        imageStore = new MainDatabaseHelper(this);

        // First load existing library images in main thread
        libraryImages = imageStore.getAllVisibleLibraryImages();


        // Checking which library images have accompanying files missing ...
        pendingImages = new ArrayList<>();
        // Removing at i shifts the next entry into i, so i-- makes the loop check that slot again;
        // for example, with null thumbnails at indices 1 and 2, the entry at 1 is removed, the old
        // 2 moves to 1 and is removed as well.
        for (int i = 0; i < libraryImages.size(); i++)
        {
            if (libraryImages.get(i).getThumbnailPath() == null)
            {
                ImageEntry entry = libraryImages.remove(i);
                pendingImages.add(entry);
                i--;
            }
        }

        // Runs before any download has finished, so it reflects only the entries that already had
        // thumbnails.
        if (libraryImages.size() == 0)
            Toast.makeText(this, "Library images couldn't be downloaded!", Toast.LENGTH_SHORT).show();

        // Downloading all pending images asynchronously
        for (int i = 0; i < pendingImages.size(); i++)
        {
            // Final so that the anonymous filter can capture it for the callback.
            final ImageEntry entry = pendingImages.get(i);

            // The thumbnail is stored as <imageId>.jpg in the thumbnails directory.
            final File thumbFile = new File(FileUtils.getLibraryThumbnailsDirectory(), entry.getImageId() + ".jpg");

            // The last argument is true here and false in downloadOriginalImage; it is the only
            // difference between the two URLs this class builds.
            String url = ApiUrls.getLibraryImageUrl(entry.getImageId(), userSession.getRegId(), true);
            new FileUtils.DownloadTask(this, false, url, thumbFile, new JsonFilter()
            {
                @Override
                public boolean matches(JSONObject jsonObject)
                {
                    try
                    {
                        // Acts only when the response status is true; a JSONException is logged,
                        // and the method returns false on every path that reaches its end.
                        if (jsonObject.getBoolean("status"))
                        {
                            Log.i("IMG_DOWNLOADED", "New Done: " + entry.getImageId());

                            // Updating imageEntry object & notifying change
                            entry.setThumbnailPath(thumbFile.getAbsolutePath());

                            // Persists the new thumbnail path with 2 before the entry is shown in
                            // the grid.
                            imageStore.updateLibraryImage(entry, 2);
                            // Appended after the placeholder and the existing entries, so index 0
                            // stays the chooser.
                            libraryImages.add(entry);
                            imageAdapter.notifyDataSetChanged();

                            // Removing downloaded image from the pending list
                            removeFromPending(entry);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    return false;
                }
            }).execute();
        }

        // Adding option to pick an image from gallery
        ImageEntry pickImageEntry = new ImageEntry();
        // Id -1 marks the placeholder; clicks on it are recognised by position, not by id.
        pickImageEntry.setImageId(-1);

        // Inserted after the pending split, so the split loop never examines the placeholder.
        libraryImages.add(0, pickImageEntry);

        // Setting adapter ...
        final GridView gridView = (GridView) findViewById(R.id.gridViewImages);
        imageAdapter = new ImageGridAdapter(this, libraryImages);
        gridView.setAdapter(imageAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (position == 0)
                {
                    // The chooser opens only when storage read permission is granted; otherwise
                    // permission is requested with code 13 and nothing is launched on this tap.
                    if (PermissionUtils.getPermissionStatus(PickImageActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionUtils.PermissionStatus.GRANTED)
                    {
                        Intent pickIntent = new Intent();
                        pickIntent.setType("image/*");
                        pickIntent.setAction(Intent.ACTION_PICK);

                        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);

                        // The gallery pick is the chooser's main intent, and the camera capture is
                        // added through EXTRA_INITIAL_INTENTS so that both appear in one dialog.
                        Intent chooserIntent = Intent.createChooser(pickIntent, "Select Gallery or Camera");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

                        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickPickLibraryImageUploading, null);

                        // Request code 5 is the value onActivityResult matches.
                        startActivityForResult(chooserIntent, 5);
                    }
                    else
                        ActivityCompat.requestPermissions(PickImageActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
                }
                else
                {
                    final ImageEntry entry = libraryImages.get(position);
                    // An entry without a full image cannot be selected yet; the tap marks it as
                    // downloading, refreshes the grid, and starts the download instead.
                    if (entry.getImagePath() == null)
                    {
                        entry.setDownloading(true);
                        imageAdapter.notifyDataSetChanged();

                        downloadOriginalImage(entry, position);

                    }
                    else
                    {
                        gridView.clearChoices();

                        // Tapping the selected image again clears the selection; for example, tap
                        // 3 selects 3, tap 3 again gives -1, and then tap 4 selects 4.
                        if(selectedPosition == position)
                        {
                            selectedPosition = -1;
                        }
                        else
                        {
                            selectedPosition = position;
                        }

                        imageAdapter.setSelectedPosition(selectedPosition);

                        imageAdapter.notifyDataSetChanged();

                        // The done item is visible only while a selection exists.
                        if(selectedPosition != -1)
                        doneMenuItem.setVisible(true);
                        else
                        doneMenuItem.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Matches by image id rather than by object identity and removes only the first match.
     */
    private void removeFromPending(ImageEntry imageEntry)
    {
        for (int i = 0; i < pendingImages.size(); i++)
        {
            if (pendingImages.get(i).getImageId() == imageEntry.getImageId())
            {
                pendingImages.remove(i);
                break;
            }
        }
    }

    /**
     * Saves the full image as <imageId>.jpg in the downloads directory. On success it persists the
     * path with 3 and updates the grid item at the given position. On failure it only clears the
     * downloading flag; the image path stays null, so a later tap on the same item starts the
     * download again.
     */
    private void downloadOriginalImage(final ImageEntry entry, final int position)
    {
        final File imageFile = new File(FileUtils.getLibraryImagesDownloadDirectory(), entry.getImageId() + ".jpg");

        String url = ApiUrls.getLibraryImageUrl(entry.getImageId(), userSession.getRegId(), false);
        new FileUtils.DownloadTask(this, false, url, imageFile, new JsonFilter()
        {
            @Override
            public boolean matches(JSONObject jsonObject)
            {
                try
                {
                    if (jsonObject.getBoolean("status"))
                    {
                        Log.i("ORIG_IMG_DOWNLOADED", "New Done: " + entry.getImageId());

                        // Updating imageEntry object & notifying change
                        entry.setImagePath(imageFile.getAbsolutePath());

                        imageStore.updateLibraryImage(entry, 3);

                        libraryImages.get(position).setImagePath(entry.getImagePath());
                        libraryImages.get(position).setDownloading(false);
                        imageAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // A status of false still clears the flag so the grid stops showing that
                        // entry as downloading.
                        libraryImages.get(position).setDownloading(false);
                        imageAdapter.notifyDataSetChanged();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return false;
            }
        }).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pick_image_activity, menu);
        // Both the menu and the done item are kept so the click handler can toggle visibility; the
        // item starts hidden because nothing is selected yet.
        optionsMenu = menu;

        doneMenuItem = optionsMenu.findItem(R.id.menuItemDoneButton);
        doneMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.menuItemDoneButton:

                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickPickLibraryImageSelected, null);

                Intent intent = new Intent();
                // Safe to index with selectedPosition because the done item is shown only when
                // selectedPosition is not -1, and selection requires a non-null image path.
                intent.putExtra("image_file_path", libraryImages.get(selectedPosition).getImagePath());

                Log.i(VoiceFunApplication.logTag, intent.getStringExtra("image_file_path"));

                setResult(RESULT_OK, intent);
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Three cases for request 5: data with a "data" extra or without a URI (camera), data with
        // a URI (gallery), and no data at all (camera with EXTRA_OUTPUT returns no intent).
        if (requestCode == 5 && resultCode == RESULT_OK && null != data)
        {
            // && binds tighter than ||, so this is true when there is no data URI, or when the
            // extras carry a "data" value; both cases are treated as a camera result and read from
            // tempImagePath, not from the intent.
            if (data.getData() == null || data.getExtras() != null && data.getExtras().get("data") != null)
            {
                String picturePath = tempImagePath;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions, which calculateInSampleSize uses
                // with the 512x512 target.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, options);

                int photoW = 512;
                int photoH = 512;

                // Determine how much to scale down the image
                int scaleFactor = AppUtils.calculateInSampleSize(options, photoW, photoH);

                // BitmapFactory uses power-of-two sample sizes; for example, a size of 4 decodes a
                // 4000x3000 photo as 1000x750.
                options.inSampleSize = scaleFactor;
                options.inJustDecodeBounds = false;

                Bitmap bm = BitmapFactory.decodeFile(picturePath, options);

                try
                {
                    ExifInterface exif = new ExifInterface(picturePath);
                    // Only the 90, 180 and 270 EXIF orientations add a rotation; any other value
                    // leaves the identity matrix, so createBitmap copies the image unrotated. Any
                    // exception is swallowed, so bm keeps whichever stage it had reached, possibly
                    // unrotated and without a watermark.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();

                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    {
                        matrix.postRotate(90);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    {
                        matrix.postRotate(180);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    {
                        matrix.postRotate(270);
                    }

                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    bm = AppUtils.addWatermark(this, bm);
                }
                catch (Exception e)
                {

                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Encoded at JPEG quality 100; the bytes and the bitmap go to saveAndConfirmImage
                // with this activity as the listener that receives the saved path.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                AppUtils.saveAndConfirmImage(this, baos.toByteArray(), bm, this);
            }
            else
            {
                Log.i("DATA from GAllery", ""+data.getDataString());
                Uri selectedImage = data.getData();

                String picturePath = "";

                // A gallery content URI is queried for the MediaStore DATA column to get a file
                // path; when there is no cursor, the URI's own path is used instead.
                Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);

                if (cursor == null)
                {
                    picturePath = selectedImage.getPath();
                }
                else
                {
                    cursor.moveToFirst();

                    // getColumnIndex returns -1 when the provider has no DATA column, and a failed
                    // read falls through to the catch below.
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    try
                    {
                        picturePath = cursor.getString(idx);

                        Log.i("GETPATH FROM URI", selectedImage.getPath());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        // For URIs from this provider, the decoded string embeds a media store
                        // path that starts at "external/" and ends before "/ACTUAL" or "/NO_". For
                        // example, a decoded string containing
                        // ".../external/images/media/42/ACTUAL" gives "external/images/media/42",
                        // which becomes the path of a URI with authority "media".
                        if(data.getDataString().contains("com.google.android.apps.photos"))
                        {
                            // Rebuilding a media store uri from the encoded content uri
                            String encodedPath = data.getDataString();
                            String decodedPath = null;
                            try
                            {
                                decodedPath = URLDecoder.decode(encodedPath, "utf-8");
                            }
                            catch (UnsupportedEncodingException e1)
                            {
                                e1.printStackTrace();
                                // A failed decode, or a missing marker below, returns without
                                // saving anything and leaves the activity open.
                                return;
                            }

                            Log.i("UNUSAEVBE", decodedPath);

                            int index1 = decodedPath.indexOf("external/");
                            if (index1 == -1)
                            {
                                return;
                            }

                            int index2 = decodedPath.indexOf("/ACTUAL");
                            if (index2 == -1)
                            {
                                index2 = decodedPath.indexOf("/NO_");
                                if (index2 == -1)
                                {
                                    return;
                                }
                            }

                            String trueIdString = decodedPath.substring(index1, index2);

                            Uri.Builder builder = selectedImage.buildUpon();
                            builder.path(trueIdString);
                            builder.authority("media");
                            Uri recoveredImage = builder.build();

                            Log.i("RECOVERED IMAGE URI", "" + recoveredImage.toString());

                            Cursor recoveredCursor = getContentResolver().query(recoveredImage, null, null, null, null);

                            if (recoveredCursor == null)
                            {
                                picturePath = selectedImage.getPath();
                            }
                            else
                            {
                                // The rebuilt URI is queried for the DATA column in the same way
                                // as the original one.
                                recoveredCursor.moveToFirst();

                                idx = recoveredCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                try
                                {
                                    picturePath = recoveredCursor.getString(idx);
                                }
                                catch (Exception e2)
                                {
                                    return;
                                }

                                recoveredCursor.close();
                            }
                        }
                    }

                    cursor.close();
                }

                // Providers without a file path (no DATA column, or an empty one) hand the picture
                // over as a stream, which is copied to the temp file and read from there.
                if (picturePath == null || picturePath.isEmpty())
                {
                    // try-with-resources closes both streams. If the copy fails, picturePath keeps
                    // its empty value, nothing is decoded, and the null check below ends the
                    // method with a toast.
                    try (InputStream in = getContentResolver().openInputStream(selectedImage);
                         OutputStream out = new FileOutputStream(tempImagePath))
                    {
                        FileUtils.copyStream(in, out);
                        picturePath = tempImagePath;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                Log.i("PICTURE PATH", "" + picturePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, options);

                int photoW = 512;
                int photoH = 512;

                // Determine how much to scale down the image
                int scaleFactor = AppUtils.calculateInSampleSize(options, photoW, photoH);

                options.inSampleSize = scaleFactor;
                options.inJustDecodeBounds = false;

                // Same downsampling as the camera case: a bounds-only decode followed by a decode
                // at the computed sample size.
                Bitmap bm = BitmapFactory.decodeFile(picturePath, options);

                // Nothing could be decoded from the path, so there is no picture to save.
                if (bm == null)
                {
                    Toast.makeText(this, "Image couldn't be loaded!", Toast.LENGTH_SHORT).show();
                    return;
                }

                try
                {
                    // The EXIF data is read from the resolved file path, which may be the temp
                    // copy when the provider gave only a stream.
                    ExifInterface exif = new ExifInterface(picturePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();

                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    {
                        matrix.postRotate(90);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    {
                        matrix.postRotate(180);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    {
                        matrix.postRotate(270);
                    }

                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    bm = AppUtils.addWatermark(this, bm);
                }
                catch (Exception e)
                {

                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                AppUtils.saveAndConfirmImage(this, baos.toByteArray(), bm, this);
            }
        }
        else if (requestCode == 5 && resultCode == RESULT_OK)
        {
            // RESULT_OK with no intent means the camera wrote to EXTRA_OUTPUT, so the photo is
            // read from tempImagePath using the same pipeline as above.
            String picturePath = tempImagePath;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, options);

            int photoW = 512;
            int photoH = 512;

            // Determine how much to scale down the image
            int scaleFactor = AppUtils.calculateInSampleSize(options, photoW, photoH);

            options.inSampleSize = scaleFactor;
            options.inJustDecodeBounds = false;

            Bitmap bm = BitmapFactory.decodeFile(picturePath, options);

            try
            {
                ExifInterface exif = new ExifInterface(picturePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                {
                    matrix.postRotate(90);
                }
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                {
                    matrix.postRotate(180);
                }
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                {
                    matrix.postRotate(270);
                }

                // As above, a swallowed exception leaves bm unrotated or without a watermark, and
                // it is still compressed and saved.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                bm = AppUtils.addWatermark(this, bm);
            }
            catch (Exception e)
            {

            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            AppUtils.saveAndConfirmImage(this, baos.toByteArray(), bm, this);
        }
    }

    /**
     * Nothing happens here; the result reaches the caller only through onMessage.
     */
    @Override
    public void onComplete()
    {

    }

    @Override
    public void onMessage(String path)
    {
        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickPickLibraryImageUploaded, null);

        Intent intent = new Intent();
        intent.putExtra("image_file_path", path);

        setResult(RESULT_OK, intent);
        finish();
    }
}
