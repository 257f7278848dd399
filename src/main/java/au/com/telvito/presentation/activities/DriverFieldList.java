/*
 * An ArrayList preloaded, in order, with the driver first name, last name, email and phone field
 * kinds; callers can still add or remove entries.
 */
package au.com.telvito.presentation.activities;

import java.util.ArrayList;

import app.core.ConsentRule;

public final class DriverFieldList extends ArrayList<ConsentRule.FieldKind> {
    public DriverFieldList() {
        add(ConsentRule.FieldKind.driverFirstName);
        add(ConsentRule.FieldKind.driverLastName);
        add(ConsentRule.FieldKind.driverEmail);
        add(ConsentRule.FieldKind.driverPhone);
    }
}
