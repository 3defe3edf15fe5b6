package com.talvezo.surfox.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Measure;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.database.model.Tester;

import java.io.File;

/**
 * Shared entity names, statuses and image file locations.
 */
public class SurfoxHandler
{
	/** Names of the managed database entities */
	public interface ManagedEntities
	{
		String CUSTOMER = "customer";
		String CONTACT = "contact";
		String PROJECT = "project";
		String TEST = "test";
		String MEASURE = "measure";
		String TESTER = "tester";
		String CALIBRATION = "calibrationHistory";
		String PROJECT_IMAGE = "projectImage";
	}

	/** Status that the entities can have */
	public enum EntityStatus
	{
		/**
		 * Each status prints as its own name, which is the text compared in checkStatusValidity.
		 */
		ACTIVE ("ACTIVE"),
		ARCHIVE ("ARCHIVE"),
		NEW("NEW"),
		DELETED ("DELETED");

		String stringStatus;

		EntityStatus(String status)
		{
			stringStatus=status;
		}

		@Override
		public String toString()
		{
			return stringStatus;
		}
	}

	/**
	 * Find the entity class given its string name
	 * @param entityName the tag of the class
	 * @return the corresponding class
	 */
	@Nullable
	public static Class findEntityClassByName(String entityName)
	{
		Class entityClass;
		// A null name throws NullPointerException. An unknown name returns null.
		switch (entityName)
		{
			case ManagedEntities.CUSTOMER:
				entityClass = Customer.class;
				break;
			case ManagedEntities.CONTACT:
				entityClass = Contact.class;
				break;
			case ManagedEntities.PROJECT:
				entityClass = Project.class;
				break;
			case ManagedEntities.TEST:
				entityClass = Test.class;
				break;
			case ManagedEntities.PROJECT_IMAGE:
				entityClass = ProjectImage.class;
				break;
			case ManagedEntities.TESTER:
				entityClass = Tester.class;
				break;
			case ManagedEntities.MEASURE:
				entityClass = Measure.class;
				break;
			case ManagedEntities.CALIBRATION:
				entityClass = CalibrationHistory.class;
				break;
			default:
				entityClass = null;
		}
		return entityClass;
	}

	/** Check if the given status of the entity has a valid value */
	public static boolean checkStatusValidity(String status)
	{
		// Only ACTIVE and ARCHIVE are accepted. NEW, DELETED, null and empty are all invalid.
		return !TextUtils.isEmpty(status) && (status.contentEquals(EntityStatus.ARCHIVE.toString()) || status.contentEquals(EntityStatus.ACTIVE.toString()));
	}

	/**
	 * Returns the width for the images of the given entity
	 * @param context to get the reference of the device size
	 * @param entityName the tag of the class
	 * @return the corresponding width for the images of the entity
	 */
	public static int imageWidthFor(@NonNull Context context, @NonNull String entityName)
	{
		switch (entityName)
		{
			case ManagedEntities.PROJECT_IMAGE:
				return context.getResources().getDisplayMetrics().widthPixels;
			default:
				// 55 dp in pixels, truncated. For example, density 2.75 gives 151.
				return (int) (55 * context.getResources().getDisplayMetrics().density);
		}
	}

	/**
	 * Returns the path of the image of the entity in the application files directory
	 *
	 * @param context of the application to get the file directory
	 * @return the path of the image, or an empty string if the context or the id is missing
	 */
	@NonNull
	public static String getImagePath(Context context, String entityID)
	{
		// The image file is named by the bare entity id, directly in the app files directory.
		return (context != null && !TextUtils.isEmpty(entityID)) ? context.getFilesDir().getAbsolutePath() + "/" + entityID : "";
	}

	/**
	 * @return the file Uri of the image based on the application folder
	 */
	@NonNull
	public static String getImagePathURI(Context context, String entityID)
	{
		return (context != null && !TextUtils.isEmpty(entityID)) ? ("file://" + getImagePath(context, entityID)) : "";
	}

	public static String getFullSizeImagePath(Context context, String entityID)
	{
		// Unlike getImagePath, a null context throws here. mkdir creates only the last folder, and
		// its result is ignored when the folder already exists.
		File fullSizeDir = new File(context.getFilesDir().getAbsolutePath() + "/fullsize/");
		fullSizeDir.mkdir();
		return context.getFilesDir().getAbsolutePath() + "/fullsize/" + entityID;
	}
}
