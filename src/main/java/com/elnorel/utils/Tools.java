package com.elnorel.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.dialogs.ConfirmationDialog;
import com.elnorel.dialogs.ImageViewDialog;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.dialogs.ScheduleDialog;
import com.elnorel.pojos.Item;
import com.elnorel.pojos.PublicWorkSection;
import com.elnorel.pojos.ShortPublicWork;
import com.elnorel.pojos.User;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Helpers shared by the screens, tasks and dialogs of the application.
 */
public class Tools {

    private final Context context;

    /**
     * Thrown when the folder of the images can't be written.
     */
    public static class CantWriteException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * A place on the map, as getCurrentLocation gives it.
     */
    public static class Coordinates {
        public double latitude;
        public double longitude;
    }

    public Tools(Context context) {
        this.context = context;
    }

    /**
     * Writes the text in the log with the level V, D, I, W or E.
     */
    public void Log(String level, String tag, String method, String text) {
        String message = method + ": " + text;
        switch (level) {
            case "V": android.util.Log.v(tag, message); break;
            case "D": android.util.Log.d(tag, message); break;
            case "I": android.util.Log.i(tag, message); break;
            case "W": android.util.Log.w(tag, message); break;
            default:  android.util.Log.e(tag, message);
        }
    }

    public void toastJabi(Context context, String text, int duration, int gravity, int type) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Jabi's head for the even types, Jade's for the odd ones.
     */
    public int getJabiJade(int type) {
        return type % 2 == 0 ? R.drawable.jabi_head_siop_waz : R.drawable.jade_head_siop_waz;
    }

    public void vibrate(long milliseconds) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    public void playSound(int resource) {
        MediaPlayer player = MediaPlayer.create(context, resource);
        // create gives null when the sound can't be prepared.
        if (player == null)
            return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens the screen of the intent in place of the current one, which ends: screens open their
     * parent again explicitly, whether the step is forward or back.
     */
    public void startActivity(Intent intent, boolean forward) {
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Keeps the orientation of the screen during long tasks, so the activity is not rebuilt.
     */
    public void requestLockScreen(boolean lock) {
        ((Activity) context).setRequestedOrientation(lock ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void closeDialog(ConfirmationDialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void closeDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void closeDialog(ScheduleDialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void closeDialog(ImageViewDialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void closeDialog(DatePickerDialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public Map<String, Integer> getScreenDimensions() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, Integer> dimensions = new HashMap<String, Integer>();
        dimensions.put("screen_width", metrics.widthPixels);
        dimensions.put("screen_height", metrics.heightPixels);
        return dimensions;
    }

    /**
     * Breaks the text into lines of at most chars characters, between words. A longer word
     * takes a line of its own.
     */
    public String getCharsPerLineString(String text, int chars) {
        StringBuilder lines = new StringBuilder();
        int lineLength = 0;
        for (String word : text.split(" ")) {
            if (lineLength > 0 && lineLength + 1 + word.length() > chars) {
                lines.append("\n");
                lineLength = 0;
            } else if (lineLength > 0) {
                lines.append(" ");
                lineLength++;
            }
            lines.append(word);
            lineLength += word.length();
        }
        return lines.toString();
    }

    public String getCapitalize(String text) {
        StringBuilder capitalized = new StringBuilder();
        for (String word : text.toLowerCase().split(" ")) {
            if (capitalized.length() > 0)
                capitalized.append(" ");
            if (!word.isEmpty())
                capitalized.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return capitalized.toString();
    }

    public String getRandomMessage(int arrayResource) {
        String[] messages = context.getResources().getStringArray(arrayResource);
        return messages[new Random().nextInt(messages.length)];
    }

    /**
     * Splits a date "yyyy-mm-dd ..." into "day", "month" and "year".
     */
    public HashMap<String, String> getDateSpelled(String date) {
        String[] parts = date.split("[- ]");
        HashMap<String, String> spelled = new HashMap<String, String>();
        spelled.put("year", parts[0]);
        spelled.put("month", parts[1]);
        spelled.put("day", parts[2]);
        return spelled;
    }

    public String getTimestamp() {
        return new Timestamp(System.currentTimeMillis()).toString();
    }

    /**
     * Rounds a percentage to the nearest multiple of five.
     */
    public int round(int value) {
        return Math.round(value / 5f) * 5;
    }

    /**
     * Joins the conditions with the operator between them: "a AND b".
     */
    public String getStringJoined(ArrayList<String> conditions, String operator) {
        return TextUtils.join(" " + operator + " ", conditions);
    }

    /**
     * The digest of the text with the algorithm ("SHA-1"), in lower case hexadecimal.
     */
    public String getEncriptationCode(String text, String algorithm) {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException | IOException e) {
            Log("E", "Tools", "getEncriptationCode", e.getMessage());
        }
        return hex.toString();
    }

    /**
     * Puts a section before each group of works, by year for supervisors and by supervisor for
     * the others, and numbers the works of each group from 0.
     */
    public ArrayList<Item> getShortPublicWorkLst(User user, ArrayList<Item> publicWorks) {
        LinkedHashMap<String, ArrayList<Item>> groups = new LinkedHashMap<String, ArrayList<Item>>();
        for (Item item : publicWorks) {
            String key = user.isSupervisor() ? item.getYear() : item.getSupervisor();
            if (!groups.containsKey(key))
                groups.put(key, new ArrayList<Item>());
            groups.get(key).add(item);
        }
        ArrayList<Item> list = new ArrayList<Item>();
        for (ArrayList<Item> group : groups.values()) {
            list.add(new PublicWorkSection(group.get(0).getYear(), group.get(0).getSupervisor(), group.size()));
            for (int position = 0; position < group.size(); position++) {
                ((ShortPublicWork) group.get(position)).setPosition(position);
                list.add(group.get(position));
            }
        }
        return list;
    }

    /**
     * The name of an image, one for each work, physical progress and index.
     */
    public String getFileName(long idPublicWork, long idPhysicalProgress, long index) {
        return "img_" + idPublicWork + "_" + idPhysicalProgress + "_" + index + ".jpg";
    }

    public String getRealImagesPath() throws CantWriteException {
        return getImagesPath("images");
    }

    public String getTempImagesPath() throws CantWriteException {
        return getImagesPath("temp");
    }

    private String getImagesPath(String folder) throws CantWriteException {
        File root = context.getExternalFilesDir(null);
        if (root == null)
            throw new CantWriteException();
        File dir = new File(root, folder);
        if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite())
            throw new CantWriteException();
        return dir.getAbsolutePath() + File.separator;
    }

    public boolean canWriteEx() {
        try {
            getRealImagesPath();
            getTempImagesPath();
            return true;
        } catch (CantWriteException e) {
            return false;
        }
    }

    public boolean writeFileFromByteArray(byte[] data, String path, String fileName) {
        try {
            FileOutputStream out = new FileOutputStream(new File(path, fileName));
            out.write(data);
            out.close();
            return true;
        } catch (IOException e) {
            Log("E", "Tools", "writeFileFromByteArray", e.getMessage());
            return false;
        }
    }

    /**
     * The bytes of the file, or null when it can't be read.
     */
    public byte[] getBytesFromFile(String path, String fileName) {
        File file = new File(path, fileName);
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            in.close();
            return data;
        } catch (IOException e) {
            Log("E", "Tools", "getBytesFromFile", e.getMessage());
            return null;
        }
    }

    public boolean copyFilesWithPaths(String sourcePath, String sourceName, String targetPath, String targetName) {
        byte[] data = getBytesFromFile(sourcePath, sourceName);
        return data != null && writeFileFromByteArray(data, targetPath, targetName);
    }

    public boolean deleteImage(String path, String fileName) {
        return new File(path, fileName).delete();
    }

    /**
     * Deletes the files of the folder whose names start with prefix, and the folder itself when
     * deleteFolder.
     */
    public void deleteDirectory(File folder, boolean deleteFolder, String prefix) {
        for (File file : folder.listFiles()) {
            if (file.getName().startsWith(prefix))
                file.delete();
        }
        if (deleteFolder)
            folder.delete();
    }

    public String getBase64FromBytes(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public Drawable getDrawableFromByteArray(byte[] data) {
        return new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    /**
     * The image of the file with rounded corners, or null when there is no such image.
     */
    public Drawable getRoundedImageFromPath(String path, String fileName, int radius) {
        File file = new File(path, fileName);
        if (!file.isFile())
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : getRounded(bitmap, radius);
    }

    public Drawable getRoundedImageFromDrawable(Drawable drawable, int radius) {
        return getRounded(((BitmapDrawable) drawable).getBitmap(), radius);
    }

    private Drawable getRounded(Bitmap bitmap, int radius) {
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        rounded.setCornerRadius(radius);
        return rounded;
    }

    /**
     * The bitmap as a string that fits in an Intent extra (null for no bitmap).
     */
    public String getBitmapString(int request, Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public Bitmap getBitmapFromString(String bitmapString) {
        if (bitmapString == null)
            return null;
        byte[] data = Base64.decode(bitmapString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The last known place of the device, or null when none is known.
     */
    public Coordinates getCurrentLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null)
            return null;
        Coordinates coordinates = new Coordinates();
        coordinates.latitude = location.getLatitude();
        coordinates.longitude = location.getLongitude();
        return coordinates;
    }
}
