package com.talvezo.surfox.helpers;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.objects.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers that read a photo's size and orientation, write project images to app storage and
 * crop a region around a point.
 */
public class BitmapHelper
{
	private static final String TAG = BitmapHelper.class.getSimpleName();
	private static final int MAX_WIDTH = 3000;

	/**
	 * Holds the stored pixel size of a photo and its EXIF orientation code. The getters report the
	 * size as displayed, not as stored.
	 */
	public static class PhotoMedia implements Serializable
	{
		public String path;
		private int width;
		private int height;
		public int orientation;

		// Constructor
		public PhotoMedia(String path)
		{
			this.path = path;
		}

		public Uri getPathUri()
		{
			// A null path gives null. Any other path is parsed as it stands, whether it is a
			// content URI or a file path.
			if (path == null)
				return null;
			else if (path.toLowerCase().contains("com.google.android.apps.photos.contentprovider"))
			{
			}
			return Uri.parse(path);
		}

		public int getWidth()
		{
			// A 90 or 270 degree rotation swaps the axes. For example, stored 4000x3000 with
			// ROTATE_90 reports width 3000 and height 4000.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
				return height;
			else
				return width;
		}
		public int getHeight()
		{
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
				return width;
			else
				return height;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}
		public void setHeight(int height)
		{
			this.height = height;
		}
	}

	/**
	 * Only builds the path, from JPEG_, a local-time timestamp and .jpg, in the public Pictures
	 * directory. No file is created, and two calls in the same second return the same path.
	 */
	public static File createImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(storageDir.getPath() + File.separator + imageFileName + ".jpg");
	}

	/**
	 * Expects media.path to be a file path. Missing size tags default to 480 and a missing
	 * orientation to normal. On any exception the media keeps its previous values.
	 */
	public static void setTakenAttributes(PhotoMedia media)
	{
		try
		{
			File filePath = new File(media.path);
			ExifInterface exif = new ExifInterface(filePath.getAbsolutePath());

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			media.setWidth(exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 480));
			media.setHeight(exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 480));
			media.orientation = orientation;
			Log.i("setTakenAttributes", "WIDTH IS " + media.getWidth() + " HEIGHT IS: " + media.getHeight());
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	/**
	 * Expects media.path to be a content URI. On a hit it replaces path with the DATA column, so
	 * afterwards path is a file path. With no row the media is left unchanged.
	 */
	public static void setChosenAttributes(Context context, PhotoMedia media)
	{
		Cursor cursor = null;
		try
		{
			String[] projection = {MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATA};
			CursorLoader cursorLoader = new CursorLoader(context, media.getPathUri(), projection, null, null, null);
			cursor = cursorLoader.loadInBackground();
			if (cursor.moveToFirst())
			{
				// Column indexes are looked up through the projection array, so its order must
				// stay orientation, width, height. MediaStore gives the orientation in degrees,
				// media.orientation takes the EXIF code.
				int degrees = cursor.getInt(cursor.getColumnIndex(projection[0]));
				media.orientation = degrees == 90 ? ExifInterface.ORIENTATION_ROTATE_90
						: degrees == 180 ? ExifInterface.ORIENTATION_ROTATE_180
						: degrees == 270 ? ExifInterface.ORIENTATION_ROTATE_270
						: ExifInterface.ORIENTATION_NORMAL;
				media.setWidth(cursor.getInt(cursor.getColumnIndex(projection[1])));
				media.setHeight(cursor.getInt(cursor.getColumnIndex(projection[2])));
				media.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		}
		catch (Exception x)
		{
			Log.e(TAG, x.toString());
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns the height the image needs to keep its aspect ratio when scaled to the given width
	 */
	public static int getWantedHeight(Bitmap image, float destinationWidth)
	{
		// Example: a 4000x3000 image scaled to width 1080 gives round(3000 * 1080 / 4000) = 810. A
		// null or zero-width image gives 0.
		return (image != null && image.getWidth() > 0) ? Math.round(image.getHeight() * destinationWidth / image.getWidth()) : 0;
	}

	/**
	 * Saves the image of the project in full size and scaled to the display width
	 */
	public static boolean saveProjectImage(Context context, PhotoMedia media, ProjectImage projectImage)
	{
		// Zero width means no size was ever read into the media.
		if (context != null && media != null && media.getWidth() != 0 && projectImage != null)
		{
			try
			{
				// Try opening an output stream
				String fullsizePath = SurfoxHandler.getFullSizeImagePath(context, projectImage.getId());
				String dbPath = SurfoxHandler.getImagePath(context, projectImage.getId());
				Log.i(TAG, "Copying " + projectImage.getId() + " from " + media.path + " to " + dbPath);
				// Both files are opened and truncated before decoding, so a false result can still
				// leave them empty.
				FileOutputStream outFullSize = new FileOutputStream(fullsizePath);
				FileOutputStream outDB = new FileOutputStream(dbPath);

				// Generate a scaled version of the image
				int targetWidth = Math.min (media.getWidth(), MAX_WIDTH);
				double aspectRatio = (float) media.getHeight() / media.getWidth();
				int targetHeight = (int) (targetWidth * aspectRatio);
				Bitmap image = scaleAndRotate(targetWidth, targetHeight, media);

				// Save the image to the stream and close the streams
				if (image != null)
				{
					int destinationWidth = context.getResources().getDisplayMetrics().widthPixels;
					// The full-size copy must be written first, because the next line replaces
					// image with the display-width copy.
					image.compress(Bitmap.CompressFormat.JPEG, 80, outFullSize);
					// Scaled from the already rotated bitmap, so the copy keeps the displayed
					// aspect ratio.
					image = Bitmap.createScaledBitmap(image, destinationWidth, getWantedHeight(image, destinationWidth), false);
					image.compress(Bitmap.CompressFormat.JPEG, 80, outDB);
					outDB.close();
					outFullSize.close();
					return true;
				}
				else
				{
					outDB.close();
					outFullSize.close();
					return false;
				}
			}
			// Report any problems with opening the file to the log
			catch (IOException x)
			{
				Log.e(TAG, x.getLocalizedMessage());
			}
		}
		return false;
	}

	/**
	 * Decodes media.path, subsampled toward the target size, then applies the EXIF orientation.
	 * Returns null if the file cannot be decoded.
	 */
	public static Bitmap scaleAndRotate(int targetWidth, int targetHeight, PhotoMedia media)
	{
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		// Determine how much to scale down the image
		int scaleFactor = Math.min(media.getWidth() / targetWidth, media.getHeight() / targetHeight);

		// Read and decode the bitmap from the file into memory, at the determined scale
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize= scaleFactor;
		Bitmap image = BitmapFactory.decodeFile(media.path, bmOptions);
		if (image == null) return null;
		else
		{
			// Respect orientation
			Matrix matrix = new Matrix();
			// Mirrored orientations rotate first and then flip horizontally. ROTATE_270 is applied
			// as -90, which is the same turn.
			switch (media.orientation)
			{
				case ExifInterface.ORIENTATION_NORMAL:
				default:
					break;

				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.setRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.setRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.setRotate(-90);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix.setRotate(90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.setRotate(180);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.setRotate(-90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.setScale(-1, 1);
					break;
			}
			return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		}
	}

	/**
	 * Decodes the whole file and cuts a square worth 200 displayed pixels around centerPoint, in
	 * image pixels. Returns null if the file is missing or memory runs out.
	 */
	public static Bitmap crop(@NonNull String imagePath, @NonNull Size resolutionImage, @NonNull Point centerPoint, float widthPicked)
	{
		try
		{
			InputStream imageStream = new FileInputStream(imagePath);
			Bitmap sourceImage = BitmapFactory.decodeStream(imageStream);
			imageStream.close();
			int originalImageWidth = resolutionImage.getWidth();
			int originalImageHeight = resolutionImage.getHeight();

			// The image is shown widthPicked wide, at the height its aspect ratio gives, so the
			// scale is widthPicked / originalImageWidth. For example, 1000 / 2000 = 0.5 gives a
			// 400-pixel crop.
			float scaleFactor = getImgScale(widthPicked, widthPicked * originalImageHeight / originalImageWidth, originalImageWidth, originalImageHeight);

			/* Crop 200 displayed pixels around the point, expressed in image pixels */
			float cropWidth = 200f / scaleFactor;
			float cropHeight = 200f / scaleFactor;
			float cropBeginX = centerPoint.x - cropWidth / 2f;
			float cropBeginY = centerPoint.y - cropHeight / 2f;

			// The start is clamped at 0 and the size is trimmed at the far edge, so crops near a
			// border come out smaller. resolutionImage must match the decoded bitmap, or
			// createBitmap throws.
			if (cropBeginX < 0) cropBeginX = 0;
			if (cropBeginY < 0) cropBeginY = 0;
			if (cropBeginX + cropWidth > originalImageWidth) cropWidth = originalImageWidth - cropBeginX;
			int widthCrop = (int) cropWidth;
			if (cropBeginY + cropHeight > originalImageHeight) cropHeight = originalImageHeight - cropBeginY;
			int heightCrop = (int) cropHeight;
			Bitmap preview = Bitmap.createBitmap(sourceImage, (int) cropBeginX, (int) cropBeginY, widthCrop, heightCrop);
			// Only the crop is returned, so the decoded source is released.
			sourceImage.recycle();
			return preview;
		}
		catch (IOException x)
		{
			x.printStackTrace();
		}
		catch (OutOfMemoryError x)
		{
			x.printStackTrace();
		}
		return null;
	}

	/** This function gets the proper scale between two images given their dimensions.
	 @param width1 Width of some of the 2 images.
	 @param height1 Height of some of the 2 images (same image as previous).
	 @param width2 Width of some of the 2 images (other image from the pair).
	 @param height2 Height of some of the 2 images (same image as previous).    */
	private static float getImgScale(float width1, float height1, float width2, float height2)
	{
		// Picks the axis by comparing the first image's width and height, then divides it by the
		// second image's matching side.
		return (width1 > height1)
				? (width1 / width2)
				: (height1 / height2);
	}
}
