package com.allara.teamwork.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import unnamed.CustomField;
import unnamed.ServiceLocator;

/**
 * Edits the value of one text-like custom field. Extras: EXTRA_FIELD (the field as JSON) and
 * EXTRA_FIELD_CAN_EMPTY; saving returns the changed field as JSON in EXTRA_FIELD.
 */
public class FieldEditActivity extends BaseActivity {

    public static final String EXTRA_FIELD = "EXTRA_FIELD";
    public static final String EXTRA_FIELD_CAN_EMPTY = "EXTRA_FIELD_CAN_EMPTY";

    private static final int MENU_SAVE = 1;

    private CustomField field;
    private boolean canEmpty;
    private EditText valueEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        String fieldJson = getIntent().getStringExtra(EXTRA_FIELD);
        if (!TextUtils.isEmpty(fieldJson)) {
            field = ServiceLocator.getDataStore().fromJson(fieldJson, CustomField.class);
        }
        if (field == null) {
            finish();
            return;
        }
        canEmpty = getIntent().getBooleanExtra(EXTRA_FIELD_CAN_EMPTY, true);

        setContentView(R.layout.activity_field_edit);
        setActionBarTitle(field.getName());
        setupActionBar();

        valueEdit = (EditText) findViewById(R.id.field_value_edit);
        valueEdit.setHint(field.getName());
        valueEdit.setInputType(inputTypeFor(field.getType()));
        if (savedInstanceState == null && field.getValue() != null) {
            valueEdit.setText(field.getValue());
            valueEdit.setSelection(valueEdit.getText().length());
        }
    }

    private static int inputTypeFor(String type) {
        if (CustomField.TYPE_PHONE.equals(type)) {
            return InputType.TYPE_CLASS_PHONE;
        } else if (CustomField.TYPE_EMAIL.equals(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (CustomField.TYPE_URL.equals(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        } else if (CustomField.TYPE_LONGTEXT.equals(type) || CustomField.TYPE_ADDRESS.equals(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.action_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String value = valueEdit.getText().toString().trim();
        if (TextUtils.isEmpty(value) && !canEmpty) {
            valueEdit.setError(getString(R.string.field_edit_empty_error));
            return;
        }
        field.setValue(value);
        Intent result = new Intent();
        result.putExtra(EXTRA_FIELD, ServiceLocator.getDataStore().toJson(field));
        setResult(RESULT_OK, result);
        hideKeyboard(valueEdit);
        finish();
    }
}
