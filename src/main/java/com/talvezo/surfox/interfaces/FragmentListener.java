package com.talvezo.surfox.interfaces;

import com.octo.android.robospice.SpiceManager;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;
import com.talvezo.surfox.objects.Account;
import com.talvezo.surfox.objects.Size;

/**
 * Interface used to communicate between Fragments
 * 
 */
public interface FragmentListener {

	/**
	 * Start the project fragment
	 * 
	 * @param project
	 *            the project which just got selected
	 */
	void startProjectFragment(Project project);

	/**
	 * Start the test fragment
	 * 
	 * @param test
	 *            the test which just got selected
	 * @param imageId the project image id
	 */
	void startTestFragment(Test test,String imageId,Size size);

	/**
	 * Start the project list fragment
	 * 
	 * @param customer
	 *            the customer which just got selected
	 * @param contact contact
	 */
	void startProjectListFragmentWithContact(Customer customer, Contact contact);

	/**
	 * Same as startProjectListFragmentWithContact, but without a contact.
	 */
	void startProjectListFragment(Customer customer);

	/**
	 * Set the visibility of the bottom bar
	 * @param state
	 *            the state of the bottom bar
	 */
	void setBottomBarVisibility(int state);

	/**
	 * Shared RoboSpice manager, so fragments send requests through the host instead of each owning
	 * one.
	 */
	SpiceManager getSpiceManager();

	/**
	 * 
	 * @return current authentication parameters
	 */
	AuthorizationInterceptor getAuth();

	/**
	 * The host keeps the account, so every fragment reads the same object; setAccount replaces it
	 * for all of them.
	 */
	Account getAccount();
	void setAccount(Account accountData);

	/**
	 * Shared contact selection, held by the host like the account.
	 */
	Contact getContact();
	void setContact(Contact contact);
}
