/*
 * Static helpers used across the app, with no shared state. They cover hiding the keyboard,
 * formatting durations and phone numbers, reading assets and writing images, connectivity checks,
 * bitmap sampling and watermarking, dialogs and a short beep. Saving a picked image runs through
 * saveAndConfirmImage, which writes the bytes with saveUserImage and then opens
 * showImageConfirmDialog, whose buttons report back through a ResultListener. addWatermark relies
 * on computeWatermarkRect returning a width and height packed into a Rect. trustAllCertificates
 * changes process-wide HttpsURLConnection defaults, so it affects later connections that don't set
 * their own.
 */
package com.valnovio.voicefun.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.listeners.ResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class AppUtils {

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public static void hideKeyboard(Activity context) {
        View view = context.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Takes seconds, and shows hours only when they are nonzero: 3725 gives "1:02:05" and 125
     * gives "02:05". Minutes and seconds are zero-padded; hours are not.
     */
    public static String formatDuration(long duration) {
        long hours = duration / 3600, minutes = (duration % 3600) / 60, seconds = duration % 60;
        return hours != 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes,
                seconds);
    }

    /**
     * Reads the whole asset in one read call, with the buffer sized by available(), and decodes it
     * as UTF-8. Returns null if opening or reading throws IOException.
     */
    public static String readAssetText(Context context, String filePath) {
        String json = null;
        try {
            InputStream inputStream = context.getAssets().open(filePath);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Looks up Wi-Fi and mobile info by type, unlike isNetworkConnected, which looks only at the
     * active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Needs at least one of wifi or mobile to be available and at least one of them to be
        // connected; the two need not be the same network. A device without one of them, such as
        // a Wi-Fi-only tablet, has no info for it.
        return (wifiInfo != null && wifiInfo.isAvailable() || networkInfo != null && networkInfo.isAvailable())
                && (wifiInfo != null && wifiInfo.isConnected() || networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Sets two process-wide HttpsURLConnection defaults: a hostname verifier and a TLSv1.2 socket
     * factory. Any exception is printed and swallowed. If the exception comes after the verifier
     * is installed, the new verifier stays and the old socket factory is kept.
     */
    public static void trustAllCertificates() {
        try {
            // Only the listed hosts are accepted, and only with a certificate that matches them
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection
                    .setDefaultHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // Names are matched ignoring case, except the prefix test, which is
                            // case-sensitive. A name that passes the list still needs the
                            // platform's default verifier to accept the session.
                            return (hostname.equalsIgnoreCase("app-site.example")
                                    || hostname.equalsIgnoreCase("demo.app-vendor.example")
                                    || hostname.equalsIgnoreCase("reports.crashlytics.com")
                                    || hostname.equalsIgnoreCase("firebasestorage.googleapis.com")
                                    || hostname.startsWith("googleads")
                                    || hostname.equalsIgnoreCase("api.crashlytics.com"))
                                    && defaultVerifier.verify(hostname, session);
                        }
                    });
            SSLContext sc = SSLContext.getInstance("TLSv1.2");

            // Default trust managers: server certificates are checked against the system trust store
            sc.init(null, null, new SecureRandom());

            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * options must already hold the source size, as a bounds-only decode leaves it, and the result
     * is meant for inSampleSize. Example: a 4000x3000 image requested at 1000x1000 gives a height
     * ratio of 3 and a width ratio of 4; width is larger, so 3 is returned. An image within both
     * limits yields 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Use the ratio of the smaller dimension as inSampleSize value
            inSampleSize = width > height ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Copies the original into a new bitmap of the same size and config, so the original itself is
     * not drawn on. The watermark, scaled by computeWatermarkRect, goes 10 pixels from the left
     * edge and 5 from the bottom.
     */
    public static Bitmap addWatermark(Context context, Bitmap original) {
        Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);
        Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark_logo);
        Rect watermarkSize = computeWatermarkRect(original, watermark);
        watermark = Bitmap.createScaledBitmap(watermark, watermarkSize.left, watermarkSize.top, true);
        canvas.drawBitmap(watermark, 10, original.getHeight() - 5 - watermark.getHeight(), null);
        return result;
    }

    /**
     * Returns a size, not a position: rect.left holds the scaled watermark width and rect.top its
     * height, which is how addWatermark reads them. In portrait the watermark height becomes a
     * sixth of the image height; otherwise its width does, with the other side kept in proportion.
     * A 200x100 watermark becomes 400x200 on a 600x1200 image and 100x50 on a 1200x600 image.
     */
    public static Rect computeWatermarkRect(Bitmap original, Bitmap watermark) {
        int h = original.getHeight(), w = original.getWidth();
        Rect rect = new Rect();
        if (h > w) {
            int left = h / 6;
            int top = (int) ((((float) left) / watermark.getHeight()) * watermark.getWidth());
            rect.top = left;
            rect.left = top;
        } else {
            int top = h / 6;
            int left = (int) ((((float) top) / watermark.getWidth()) * watermark.getHeight());
            rect.top = left;
            rect.left = top;
        }
        return rect;
    }

    /**
     * If writing fails, a toast is shown and the dialog never opens, so the listener is never
     * called.
     */
    public static void saveAndConfirmImage(Context context, byte[] data, Bitmap mutableBitmap,
                                           ResultListener listener) {
        String savedFilePath;
        try {
            savedFilePath = saveUserImage(data);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Something went Wrong!!", Toast.LENGTH_SHORT).show();
            return;
        }
        showImageConfirmDialog(context, mutableBitmap, savedFilePath, listener);
    }

    /**
     * Writes the file into the user image directory under a name from FileUtils, and returns its
     * absolute path for the confirm dialog to pass on.
     */
    public static String saveUserImage(byte[] data) throws IOException {
        File imageFile = new File(FileUtils.getUserPickedImagesDirectory(), FileUtils.getNewUserImageName());
        FileOutputStream fos = new FileOutputStream(imageFile);
        fos.write(data);
        return imageFile.getAbsolutePath();
    }

    /**
     * The preview shows the given bitmap, not the saved file. Next reports the saved path through
     * onMessage, and cancel calls onComplete. Closing the dialog any other way calls neither,
     * because no cancel listener is set.
     */
    public static void showImageConfirmDialog(Context context, Bitmap mutableBitmap, final String savedFilePath, final ResultListener listener) {
        final Dialog confirmDialog = new Dialog(context);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dialog_picked_image_confirm);
        Window window = confirmDialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.shadow_light);
        ImageView imageViewSelectedImage = (ImageView) confirmDialog.findViewById(R.id.imageViewSelectedImage);
        imageViewSelectedImage.setImageBitmap(mutableBitmap);
        confirmDialog.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                listener.onMessage(savedFilePath);
            }
        });
        confirmDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.cancel();
                listener.onComplete();
            }
        });
        confirmDialog.show();
    }

    /**
     * Sanitize the phone number entered by the user
     * It removes all characters except * # and Integers
     * If the length of phone number entered exceeds the required max length
     * It returns last x characters from the input entered
     *
     * @param enteredNumber
     * @return
     */
    public static String sanitizePhoneNumber(String enteredNumber) {
        // A null argument throws NullPointerException here.
        StringBuilder phoneNumber = new StringBuilder(enteredNumber);
        int i = 0;
        // i advances only past kept characters, because deleteCharAt shifts the next character
        // into slot i. For "+1 (555) 123-4567 ext 89" this leaves "1555123456789", and the return
        // keeps its last ten, "5123456789".
        while (i < phoneNumber.length()) {
            if (Character.isDigit(phoneNumber.charAt(i))
                    || phoneNumber.charAt(i) == '*' || phoneNumber.charAt(i) == '#') {
                i = i + 1;
            } else {
                phoneNumber = phoneNumber.deleteCharAt(i);
            }
        }
        //Take only last 10 digits in case more characters are entered
        return phoneNumber.length() >= 10 ? phoneNumber.substring(phoneNumber.length() - 10, phoneNumber.length()) : phoneNumber.toString();
    }

    /**
     * Validates the user entered phone number
     *
     * @param phoneNumber
     * @return the entered phone number string if valid otherwise null
     */
    public static String validatePhoneNumber(String phoneNumber) {
        // The second pass drops anything left except digits, '+' and parentheses. The result must
        // then be ten digits, optionally after a '+' with one to four digits or after a single 0.
        // For example, "+91 98765 43210" returns "+919876543210", "09876543210" comes back
        // unchanged, and "12345" gives null.
        String newStr = phoneNumber.replaceAll("[\\s-\\(\\)]", "").replaceAll("[^(\\+)\\d]", "");
        if (!newStr.matches("^((\\+\\d{1,4}[- ]?)|(0)?)\\d{10}$")) {
            return null;
        } else {
            return newStr;
        }
    }

    /**
     * Unlike hideKeyboard, passes HIDE_NOT_ALWAYS; both need a focused view.
     */
    public static void forceHideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Plays the end_beep.wav asset at half volume through the application context, so callers need
     * no context. prepare() runs synchronously before start, and the player resets and releases
     * itself on completion. Failures are only printed.
     */
    public static void playEndBeep() {
        try {
            final AssetFileDescriptor afd = VoiceFunApplication.appContext.getAssets().openFd("end_beep.wav");
            final MediaPlayer bNotificationPlayer = new MediaPlayer();
            try {
                bNotificationPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                bNotificationPlayer.setVolume(0.5f, 0.5f);
                bNotificationPlayer.prepare();
                bNotificationPlayer.start();
                bNotificationPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        bNotificationPlayer.reset();
                        bNotificationPlayer.release();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds up the UTF-16 code units: "ab" gives 97 + 98 = 195, and null gives 0. Very long strings
     * can overflow int and wrap.
     */
    public static int sumCharCodes(String string) {
        int sum = 0;
        if (string != null) {
            for (int i = 0; i < string.length(); i++) {
                sum += string.charAt(i);
            }
        }
        return sum;
    }

    /**
     * True when the given date lies after the current time; a date equal to now gives false.
     */
    public static boolean isBeforeNow(Date date) {
        Date now = new Date();
        return now.before(date);
    }

    /**
     * True when the given date lies before the current time; a date equal to now gives false.
     */
    public static boolean isAfterNow(Date date) {
        Date now = new Date();
        return now.after(date);
    }

    /**
     * The path is inserted verbatim between fixed text.
     */
    public static String buildShareMessage(String filePath) {
        return "Your friend participated in VoiceFun singing contest, " +
                "help him win the contest by liking the video.\n\n\nListen recording from - " + filePath +
                "\nDownload the VoiceFun app - short-link.example/app";
    }

    /**
     * Only the active network counts; with no active network the result is false.
     */
    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Touches outside the dialog don't close it. OK finishes the activity and then dismisses the
     * dialog; the layout is shared with showNoInternetDialog.
     */
    public static void showNoInternetExitDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_no_internet);
        dialog.setCanceledOnTouchOutside(false);
        final Button ok = (Button) dialog.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same dialog as showNoInternetExitDialog, but OK only dismisses it and the activity stays
     * open.
     */
    public static void showNoInternetDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_no_internet);
        dialog.setCanceledOnTouchOutside(false);
        final Button ok = (Button) dialog.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
