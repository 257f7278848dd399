/*
 * Fills the form in a fixed order: basic text fields first, then the additional fields, then the
 * photos, then the documents. The whole update runs with the form's unusedFlag set to true.
 */
package app.base;

import au.com.telvito.R;

import app.adapters.RecentCustomerAdapter;
import app.core.ConsentRule;
import app.core.Driver;
import app.util.AppUtils;
import app.util.FormViews;

/**
 * Copies the details of the customer chosen from the recent-customers list into the
 * form's fields, and reloads the customer's photos and documents.
 */
public final class LoadedListener implements RecentCustomerAdapter.CustomerSelectListener {
    public final AddBookingActivity form;

    public LoadedListener(AddBookingActivity form) {
        this.form = form;
    }

    @Override
    public void onCustomerSelected(Driver driver) {
        AddBookingActivity form = this.form;
        // unusedFlag is true only while the fields are being refilled and is set back to false at
        // the end.
        form.unusedFlag = true;
        form.driverDetails = driver;
        AppUtils.setTextViewText(form, R.id.add_agenda_firstname, driver.firstName);
        AppUtils.setTextViewText(form, R.id.add_agenda_lastname, driver.lastName);
        AppUtils.setTextViewText(form, R.id.add_agenda_email, driver.email);
        AppUtils.setTextViewText(form, R.id.add_agenda_phone, driver.telephone);

        // Copies the driver's extra info into the form's additional fields.
        FormViews.applyFieldValues(driver.additionalDriverInfo, this.form.additionalFieldsContainer, this.form.additionalFields);

        this.form.loadDriverPhotos(driver);

        // Old documents are cleared even when the new driver has none, so nothing from a previous
        // selection remains.
        this.form.clearDocuments();
        // Documents load only when the consent rule requires driver documents and the driver has
        // at least one URL. The pending list is set before loadNextDocument runs.
        if (this.form.isDocumentRequired(ConsentRule.FieldKind.driverAdditionalDocuments) && driver.driverDocumentUrls != null &&
            !driver.driverDocumentUrls.isEmpty()) {
            this.form.pendingDocumentUrls = driver.driverDocumentUrls;
            this.form.loadNextDocument();
        }

        this.form.unusedFlag = false;
    }
}
