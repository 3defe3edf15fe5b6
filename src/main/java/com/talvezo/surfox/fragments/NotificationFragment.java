/*
 * Lets the user pick a reminder delay of 4, 8, 24 or 48 hours and an account, then uploads a
 * notification for one test. The hour buttons set delay and buttonId. The account comes from the
 * host activity each time the view is built, so after a round trip through AccountListFragment the
 * chosen account is shown and mUser is set. handleDone checks the network, shows a progress dialog
 * and hands an UploadNotificationRequest to the activity's SpiceManager, with this fragment as its
 * listener. The request's result arrives in onRequestSuccess or onRequestFailure. Those close the
 * dialog and, on success, pop this screen.
 */
package com.talvezo.surfox.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.talvezo.surfox.R;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.objects.Account;
import com.talvezo.surfox.requests.UploadNotificationRequest;

public class NotificationFragment extends Fragment implements RequestListener<String>
{
    private static final String TAG = NotificationFragment.class.getSimpleName();
    private static final String BUTTON_ID = "button_id";
    private static final String TEST_ID = "test_id";
    private String testId;
    // Matches the 8-hour button, which is shown selected until another one is picked.
    private int delay = 8;
    /**
     * Account the notification is sent for; null until the host supplies one, which keeps the
     * first menu item disabled.
     */
    private Account mUser;
    /**
     * View id of the selected hour button. It stays in the fragment while its view is torn down
     * for the account list, so the selection comes back when the view is rebuilt.
     */
    private int buttonId;
    private ProgressDialog mProgressDialog;

    @BindView(R.id.four_hour_button)
    Button mButton4;
    @BindView(R.id.eight_hour_button)
    Button mButton8;
    @BindView(R.id.twentyfour_hour_button)
    Button mButton24;
    @BindView(R.id.fortyeight_hour_button)
    Button mButton48;

    public static NotificationFragment newInstance(String testId)
    {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        args.putString(TEST_ID, testId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case R.id.action_done:
                handleDone();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void handleDone()
    {
        FragmentListener mainActivity = (FragmentListener) getActivity();
        DefaultNetworkStateChecker checker = new DefaultNetworkStateChecker();
        // Without a network nothing is sent; the dialog's OK button only closes it.
        if (!checker.isNetworkAvailable(getActivity()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.no_network_title)
                    .setMessage(R.string.no_network_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    });
            builder.create().show();

        }
        else
        {
            // mUser is dereferenced here; the first menu item is enabled only while mUser is set.
            UploadNotificationRequest request = new UploadNotificationRequest(mainActivity.getAuth(), testId, delay, mUser.getUserId());
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle(R.string.loading_title);
            mProgressDialog.setMessage(getString(R.string.creating_notification));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();

            // The request runs through the activity's SpiceManager, and its outcome comes back to
            // this fragment's RequestListener methods.
            mainActivity.getSpiceManager().execute(request, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            testId = getArguments().getString(TEST_ID);
            // newInstance puts no BUTTON_ID, so this reads 0 unless the arguments carry one, and
            // onCreateView then selects the 8-hour button.
            buttonId = getArguments().getInt(BUTTON_ID);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        ButterKnife.bind(this, view);
        View pickView = view.findViewById(R.id.pick_account);
        pickView.setFocusable(false);

        if (buttonId > 0)
        {
            // Looks up the remembered id in the new view, because the old Button object belonged
            // to the destroyed view.
            Button button = view.findViewById(buttonId);
            button.setSelected(true);
        }
        else
        {
            mButton8.setSelected(true);
        }

        Account account = ((FragmentListener) getActivity()).getAccount();
        if (account != null)
        {
            mUser = account;
            TextView nameView = view.findViewById(R.id.account_name);
            nameView.setText(account.getName());
            TextView emailView = view.findViewById(R.id.account_email);
            emailView.setText(account.getEmail());
            // Rebuilds the menu so onPrepareOptionsMenu can enable the first item now that an
            // account is present.
            getActivity().invalidateOptionsMenu();
        }
        return view;
    }

    private void selectAccount()
    {
        AccountListFragment accountListFragment = new AccountListFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replaces this screen on the back stack, so Back returns here and onCreateView runs again
        // to pick up the account.
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.main_container, accountListFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        FragmentListener mainActivity = (FragmentListener) getActivity();
        // Clears the account held by the activity when this fragment is destroyed, so a later
        // notification screen starts with none.
        mainActivity.setAccount(null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        menu.getItem(0).setEnabled(mUser != null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle(R.string.title_notification);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException)
    {
        Log.e(TAG, "notification upload error");
        // The callback can arrive after the fragment has left its activity; the toast and dismiss
        // happen only while it is added.
        if (isAdded())
        {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onRequestSuccess(String result)
    {
        Log.d(TAG, "notification upload success");
        if (isAdded())
        {
            // A successful upload leaves the notification screen.
            getFragmentManager().popBackStackImmediate();
            mProgressDialog.dismiss();
        }
    }

    @OnClick({R.id.four_hour_button, R.id.eight_hour_button, R.id.twentyfour_hour_button, R.id.fortyeight_hour_button})
    public void onClickButton(View v)
    {
        // Clearing all four before selecting the tapped one keeps exactly one hour button
        // selected.
        mButton4.setSelected(false);
        mButton8.setSelected(false);
        mButton24.setSelected(false);
        mButton48.setSelected(false);
        v.setSelected(true);
        buttonId = v.getId();
        // The delay in hours is the number before the "h" in the button label
        String delayString = ((Button) v).getText().toString();
        // A label such as "24h" gives "24" and a delay of 24. A label with no "h" makes indexOf
        // return -1 and substring throw.
        delay = Integer.valueOf(delayString.substring(0, delayString.indexOf("h")));
    }

    @OnClick(R.id.account)
    public void onClickAccount()
    {
        selectAccount();
    }
}
