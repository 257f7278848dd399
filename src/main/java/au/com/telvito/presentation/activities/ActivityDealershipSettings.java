/*
 * A settings screen for one dealership, built as a paged activity with a main dealership page, a
 * user-picker page and an invite page. onCreate reads the dealership id from the intent, walks the
 * layout to route every Button to onClick, and attaches live validators to the invite and
 * edit-user fields. onClick either switches page or sends an ApiRequest (queryUsers,
 * createSalesPerson or editUser) whose callback object handles the reply. The edit-user submit
 * takes the user from the submit button's tag, so something must store a UserProfile there before
 * that button is pressed. UserListAdapter renders each user as a two-line row.
 */
package au.com.telvito.presentation.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import au.com.telvito.App;
import au.com.telvito.R;

import app.base.PagedActivity;
import app.callbacks.DealershipClearCallback;
import app.callbacks.DealershipSaveCallback;
import app.callbacks.DealershipUsersCallback;
import app.core.UserProfile;
import app.forms.FormValidator;
import app.network.ApiRequest;
import app.util.AppUtils;
import app.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityDealershipSettings extends PagedActivity implements
		View.OnClickListener {
	public static final int DEFAULT_INDEX = 0;
	
	/**
	 * Stays -1 when the launching intent has no "dealership_id" extra; onCreate overwrites it.
	 */
	public long dealershipId = -1;

	/**
	 * Depth-first walk of the view tree: only Button instances get this activity as click
	 * listener, so other clickable views are not routed to onClick.
	 */
	public final void attachClickListeners(ViewGroup root) {
		for(int i = 0; i < root.getChildCount(); ++i) {
			View view = root.getChildAt(i);
			if(view instanceof Button) {
				view.setOnClickListener(this);
				DebugLog.logDebugFormat(TAG, "set onClick listener for Button %x: %s", view.getId(), ((Button)view).getText());
			} else if(view instanceof ViewGroup) {
				// Recursion reaches Buttons nested at any depth, e.g. inside the separate page
				// containers.
				attachClickListeners((ViewGroup)view);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.settings_dealership_edituser_btn: {
			showPage(R.id.settings_selectuser_container, false);
			// trigger API loading users for the dealership
			UserProfile profile = UserProfile.loadLoggedInUser();

			HashMap<String, Object> params = new HashMap<>();
			// With no id passed (-1) the user query targets the first dealership of the logged-in
			// profile, which needs at least one dealership; the invite and edit requests below
			// send dealershipId as it is.
			long idDealership = dealershipId == -1? profile.dealerships.get(0).id : dealershipId;
			new ApiRequest("queryUsers", App.instance.dataStore.getBaseUrl(), params, UserProfile.loadLoggedInUser(), idDealership)
					.execute(new DealershipUsersCallback(this, this));
			break;
		}

		case R.id.settings_dealership_invite_btn:
			showPage(R.id.settings_invite_container, false);
			break;

		case R.id.settings_invite_submit_btn: {
			AppUtils.hideKeyboard(this);
			
			// validate Sales Person Info
			TextView firstName = (TextView) findViewById(R.id.settings_invite_field_text_firstname);
			TextView lastName = (TextView) findViewById(R.id.settings_invite_field_text_lastname);
			TextView email = (TextView) findViewById(R.id.settings_invite_field_text_email);
			TextView mobile = (TextView) findViewById(R.id.settings_invite_field_text_mobile);
			// Each validator call is the left operand of &&, so every field is checked and marked
			// even after an earlier one fails; with an empty first name, valid is false but the
			// email and phone checks still run.
			boolean valid = FormValidator.validateNotEmpty(firstName, true);
			valid = FormValidator.validateNotEmpty(lastName, true) && valid;
			valid = FormValidator.validateEmail(email, false) && valid;
			valid = FormValidator.validatePhone(mobile, false) && valid;

			if(valid) {
				HashMap<String, Object> params = new HashMap<>();
				params.put("firstName", firstName.getText().toString());
				params.put("lastName", lastName.getText().toString());
				params.put("email", email.getText().toString());
				params.put("telephone", mobile.getText().toString());
				
				// The clear callback gets the four fields, so it can act on them once the server
				// replies.
				new ApiRequest("createSalesPerson", App.instance.dataStore.getBaseUrl(), params, UserProfile.loadLoggedInUser(), dealershipId)
						.execute(new DealershipClearCallback(this, this, firstName, lastName, email, mobile));
			} else {
				AppUtils.showInvalidFieldsError(this);
			}
			break;
		}
			
		case R.id.settings_edituser_submit_btn: {
			AppUtils.hideKeyboard(this);
			
			// Precondition: the submit button's tag must already hold the UserProfile being
			// edited; without it user is null and user.userId throws.
			UserProfile user = (UserProfile)findViewById(R.id.settings_edituser_submit_btn).getTag();
			String firstname = AppUtils.getTextViewText(this, R.id.settings_edituser_field_text_firstname);
			String lastname = AppUtils.getTextViewText(this, R.id.settings_edituser_field_text_lastname);
			String phone = AppUtils.getTextViewText(this, R.id.settings_edituser_field_text_mobile);
			HashMap<String, Object> params = new HashMap<>();
			params.put("idUser", user.userId);
			params.put("firstName", firstname);
			params.put("lastName", AppUtils.getTextViewText(this, R.id.settings_edituser_field_text_lastname));
			params.put("telephone", AppUtils.getTextViewText(this, R.id.settings_edituser_field_text_mobile));

			// The callback receives the user and the new values, so it can apply them once the
			// save succeeds.
			new ApiRequest("editUser", App.instance.dataStore.getBaseUrl(), params, UserProfile.loadLoggedInUser(), dealershipId)
					.execute(new DealershipSaveCallback(this, this, user, firstname, lastname, phone));
			break;
		}

		default:
			break;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place during the base class's
		// own setup.
		screenName = "Dealership Settings";
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dealership_setting);

		// The page shown is whatever getStartPage returns, with the main dealership page passed as
		// the default.
		showPage(getStartPage(R.id.settings_dealership_container), false);

		setTitle(R.string.settings_dealership_title);
		dealershipId = getIntent().getLongExtra("dealership_id", -1);
		
		// attach on-click listeners to all required buttons
		attachClickListeners((ViewGroup) AppUtils.getContentView(this));

		// validation
		FormValidator.attachRequiredValidator(findViewById(R.id.settings_edituser_field_text_firstname));
		FormValidator.attachRequiredValidator(findViewById(R.id.settings_edituser_field_text_lastname));
		FormValidator.attachPhoneValidator(findViewById(R.id.settings_edituser_field_text_mobile), false);

		FormValidator.attachRequiredValidator(findViewById(R.id.settings_invite_field_text_firstname));
		FormValidator.attachRequiredValidator(findViewById(R.id.settings_invite_field_text_lastname));
		FormValidator.attachEmailValidator(findViewById(R.id.settings_invite_field_text_email), false);
		FormValidator.attachPhoneValidator(findViewById(R.id.settings_invite_field_text_mobile), false);
	}
	
	/**
	 * Custom ArrayAdapter that displays user's full name
	 * along with user's email below
	 * This means make 1 list item = 2 lines
	 */
	public static final class UserListAdapter extends ArrayAdapter<UserProfile> {

		public final Activity activity;
		public final List<UserProfile> users;
		
		/**
		 * The same list is handed to the ArrayAdapter and kept here; getView and getItemId index
		 * into this field directly.
		 */
		public UserListAdapter(ActivityDealershipSettings context, ArrayList<UserProfile> users) {
			super(context, android.R.layout.simple_list_item_2, users);
			
			// initialize data
			this.activity = context;
			this.users = users;
		}

		/**
		 * Holds the two text views of a row so recycled rows skip the findViewById lookups.
		 */
		public static final class UserViewHolder {
			public TextView title;
			public TextView subtitle;
		}
		
		@Override
		public final View getView(int pos, View convertView, ViewGroup parent) {
			View itemView;
			// A new row is inflated and given a holder only when no recycled view is offered; a
			// recycled view already carries its holder in its tag.
			if(convertView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				itemView = inflater.inflate(
						R.layout.view_two_line_listitem,
						null);
				
				UserViewHolder holder = new UserViewHolder();
				holder.title = (TextView)
						itemView.findViewById(R.id.text1);
				holder.subtitle = (TextView)
						itemView.findViewById(R.id.text2);
				
				itemView.setTag(holder);
			} else {
				itemView = convertView;
			}
			
			UserViewHolder holder = (UserViewHolder) itemView.getTag();
			// Title is first and last name joined by a space, e.g. "Jane Doe"; the email goes on
			// the second line.
			holder.title.setText(String.format("%s %s",
					users.get(pos).firstName,
					users.get(pos).lastName));
			holder.subtitle.setText(users.get(pos).email);
			
			return itemView;
		}

		@Override
		public final long getItemId(int pos) {
			// The list's item id is the user's id rather than the row position.
			return users.get(pos).userId;
		}
	
	}
}
