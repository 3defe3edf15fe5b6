package com.talvezo.surfox.interfaces;

/**
 * Interface used to handle photo actions
 * 
 */
public interface MediaListener {

	/**
	 * Take a shot using the camera
	 */
	void takePhoto();

	/**
	 * Choose a photo from the gallery
	 */
	void choosePhoto();
	/**
	 * Delete the photo
	 */

	void deletePhoto();
}
