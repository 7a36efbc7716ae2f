package com.allara.teamwork.ui.multimedia;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.FeatureFlags;
import unnamed.FileEncryptor;
import unnamed.PickedFileSendingTask;
import unnamed.FileUtil;
import unnamed.StorageUtils;

/**
 * Shows one contact card (vCard file).
 * In export mode ("export_mode" true) "dest_path" is a plain .vcf file picked or shared by the
 * user; the send button returns it, with its photo as preview, as EXTRA_CONTACT_MESSAGE_FILE_ITEMS
 * (a list of MediaItem whose files are stored like the app's other outgoing files).
 * Otherwise "dest_path" is the app's stored copy of a card received in chat, fetched from
 * "download_path" when missing; the save button hands it to the system contacts app.
 */
public class ShareContactDetailActivity extends BaseActivity {

    public static final String EXTRA_EXPORT_MODE = "export_mode";
    public static final String EXTRA_DEST_PATH = "dest_path";
    public static final String EXTRA_DOWNLOAD_PATH = "download_path";
    public static final String EXTRA_CONTACT_MESSAGE_FILE_ITEMS = "EXTRA_CONTACT_MESSAGE_FILE_ITEMS";

    private boolean exportMode;
    private String destPath;
    private String downloadPath;

    private byte[] cardBytes;
    private ContactCard card;

    private ImageView avatarView;
    private TextView nameText;
    private TextView detailsText;
    private Button actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_contact_detail);
        setActionBarTitle(getString(R.string.share_contact_title));
        setupActionBar();

        exportMode = getIntent().getBooleanExtra(EXTRA_EXPORT_MODE, false);
        destPath = getIntent().getStringExtra(EXTRA_DEST_PATH);
        downloadPath = getIntent().getStringExtra(EXTRA_DOWNLOAD_PATH);

        avatarView = findViewById(R.id.share_contact_avatar);
        nameText = findViewById(R.id.share_contact_name);
        detailsText = findViewById(R.id.share_contact_details);
        actionButton = findViewById(R.id.share_contact_action);
        actionButton.setText(exportMode ? R.string.share_contact_send : R.string.share_contact_save);
        actionButton.setEnabled(false);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exportMode) {
                    sendCard();
                } else {
                    saveCard();
                }
            }
        });

        loadCard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the card off the main thread: the picked file as it is, or the stored copy (downloaded
     * first when missing) decrypted.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadCard() {
        if (TextUtils.isEmpty(destPath)) {
            onCardMissing();
            return;
        }
        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected byte[] doInBackground(Void... params) {
                try {
                    File file = new File(destPath);
                    if (exportMode) {
                        return file.exists() ? FileUtil.readFileBytes(file) : null;
                    }
                    if (!file.exists() && !TextUtils.isEmpty(downloadPath)) {
                        FileUtil.downloadFile(new URL(downloadPath), destPath, FeatureFlags.fileEncryptionEnabled);
                    }
                    return file.exists() ? FileEncryptor.loadBytes(file, FeatureFlags.fileEncryptionEnabled) : null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                hideProgress();
                if (isFinishing()) {
                    return;
                }
                ContactCard parsed = bytes != null ? ContactCard.parse(new String(bytes, Charset.forName("UTF-8"))) : null;
                if (parsed == null) {
                    onCardMissing();
                    return;
                }
                cardBytes = bytes;
                card = parsed;
                showCard();
            }
        }.execute();
    }

    private void onCardMissing() {
        Toast.makeText(this, R.string.can_not_open_vcf, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showCard() {
        nameText.setText(getDisplayName());
        if (card.photo != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(card.photo, 0, card.photo.length);
            if (bitmap != null) {
                avatarView.setImageBitmap(bitmap);
            }
        }
        List<String> lines = new ArrayList<>();
        if (!TextUtils.isEmpty(card.organization)) {
            lines.add(card.organization);
        }
        if (!TextUtils.isEmpty(card.title)) {
            lines.add(card.title);
        }
        lines.addAll(card.phones);
        lines.addAll(card.emails);
        detailsText.setText(TextUtils.join("\n", lines));
        actionButton.setEnabled(true);
    }

    private String getDisplayName() {
        return TextUtils.isEmpty(card.name) ? getString(R.string.placeholder_username) : card.name;
    }

    /**
     * Stores the card, and its photo as the preview image, as temp files the message sender takes
     * (encrypted when file encryption is on), and returns them to the caller.
     */
    @SuppressLint("StaticFieldLeak")
    private void sendCard() {
        final String name = getDisplayName();
        new AsyncTask<Void, Void, MediaItem>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected MediaItem doInBackground(Void... params) {
                try {
                    File cardFile = StorageUtils.createTempContactFile(getApplicationContext());
                    if (!PickedFileSendingTask.encryptFile(destPath, cardFile.getPath())) {
                        return null;
                    }
                    String previewPath = null;
                    Bitmap photo = card.photo != null ? BitmapFactory.decodeByteArray(card.photo, 0, card.photo.length) : null;
                    if (photo != null) {
                        File previewFile = StorageUtils.createTempImageFile(getApplicationContext());
                        if (FileEncryptor.saveBitmap(photo, previewFile.getPath(), Bitmap.CompressFormat.JPEG, 80, FeatureFlags.fileEncryptionEnabled)) {
                            previewPath = previewFile.getPath();
                        }
                    }
                    return new MediaItem(cardFile.getPath(), previewPath, name);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MediaItem item) {
                hideProgress();
                if (item == null) {
                    Toast.makeText(ShareContactDetailActivity.this, R.string.share_file_failed_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<MediaItem> items = new ArrayList<>();
                items.add(item);
                Intent data = new Intent();
                data.putExtra(EXTRA_CONTACT_MESSAGE_FILE_ITEMS, items);
                setResult(RESULT_OK, data);
                finish();
            }
        }.execute();
    }

    /**
     * Writes the plain card to a temp file and opens it with the app that imports contact cards.
     */
    private void saveCard() {
        try {
            File vcfFile = StorageUtils.createTempContactFile(getApplicationContext());
            OutputStream out = new FileOutputStream(vcfFile);
            try {
                out.write(cardBytes);
            } finally {
                out.close();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.fromFile(vcfFile), "text/vcard");
            } else {
                String authority = getApplicationContext().getPackageName() + ".provider";
                intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), authority, vcfFile), "text/vcard");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.can_not_open_vcf, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The fields of the first contact in a vCard (2.1, 3.0 or 4.0) that this screen shows.
     */
    static class ContactCard {
        String name;
        String organization;
        String title;
        byte[] photo;
        final List<String> phones = new ArrayList<>();
        final List<String> emails = new ArrayList<>();

        /**
         * Null when the text holds no vCard.
         */
        static ContactCard parse(String text) {
            // Unfold: a line starting with a space or tab continues the previous one, and so does
            // the line after a quoted-printable value ending with a soft break "=".
            List<String> lines = new ArrayList<>();
            for (String line : text.split("\r\n|\r|\n")) {
                int last = lines.size() - 1;
                if (last >= 0 && (line.startsWith(" ") || line.startsWith("\t"))) {
                    lines.set(last, lines.get(last) + line.substring(1));
                } else if (last >= 0 && lines.get(last).endsWith("=")
                        && lines.get(last).toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE")) {
                    String previous = lines.get(last);
                    lines.set(last, previous.substring(0, previous.length() - 1) + line);
                } else {
                    lines.add(line);
                }
            }

            ContactCard card = null;
            String structuredName = null;
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String head = line.substring(0, colon);
                String value = line.substring(colon + 1);
                String[] parts = head.split(";");
                String property = parts[0].toUpperCase(Locale.ROOT);
                property = property.substring(property.lastIndexOf('.') + 1);
                String params = head.toUpperCase(Locale.ROOT);

                if (property.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
                    card = new ContactCard();
                    continue;
                }
                if (card == null) {
                    continue;
                }
                if (property.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
                    break;
                }
                if (property.equals("PHOTO")) {
                    card.photo = decodePhoto(params, value);
                    continue;
                }
                if (params.contains("QUOTED-PRINTABLE")) {
                    value = decodeQuotedPrintable(value, findCharset(parts));
                }
                switch (property) {
                    case "FN":
                        card.name = unescape(value).trim();
                        break;
                    case "N":
                        // family;given;additional;prefix;suffix
                        List<String> n = splitStructured(value);
                        StringBuilder builder = new StringBuilder();
                        for (int index : new int[]{3, 1, 2, 0, 4}) {
                            if (index < n.size() && !TextUtils.isEmpty(n.get(index).trim())) {
                                if (builder.length() > 0) builder.append(' ');
                                builder.append(n.get(index).trim());
                            }
                        }
                        structuredName = builder.toString();
                        break;
                    case "ORG":
                        card.organization = TextUtils.join(" ", splitStructured(value)).trim();
                        break;
                    case "TITLE":
                        card.title = unescape(value).trim();
                        break;
                    case "TEL":
                        String phone = unescape(value).trim();
                        if (phone.toLowerCase(Locale.ROOT).startsWith("tel:")) {
                            phone = phone.substring(4);
                        }
                        if (!phone.isEmpty()) card.phones.add(phone);
                        break;
                    case "EMAIL":
                        String email = unescape(value).trim();
                        if (!email.isEmpty()) card.emails.add(email);
                        break;
                    default:
                        break;
                }
            }
            if (card != null && TextUtils.isEmpty(card.name)) {
                card.name = structuredName;
            }
            return card;
        }

        private static byte[] decodePhoto(String params, String value) {
            try {
                String data = null;
                if (value.startsWith("data:") && value.contains("base64,")) {
                    data = value.substring(value.indexOf("base64,") + 7);
                } else if (params.contains("ENCODING=B") || params.contains("BASE64")) {
                    data = value;
                }
                return data != null ? Base64.decode(data.replaceAll("\\s", ""), Base64.DEFAULT) : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private static String findCharset(String[] parts) {
            for (String part : parts) {
                if (part.toUpperCase(Locale.ROOT).startsWith("CHARSET=")) {
                    return part.substring(8);
                }
            }
            return "UTF-8";
        }

        private static String decodeQuotedPrintable(String value, String charset) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '=' && i + 2 < value.length()
                        && Character.digit(value.charAt(i + 1), 16) >= 0 && Character.digit(value.charAt(i + 2), 16) >= 0) {
                    out.write(Character.digit(value.charAt(i + 1), 16) * 16 + Character.digit(value.charAt(i + 2), 16));
                    i += 2;
                } else {
                    out.write(c);
                }
            }
            try {
                return new String(out.toByteArray(), Charset.forName(charset));
            } catch (Exception e) {
                return new String(out.toByteArray(), Charset.forName("UTF-8"));
            }
        }

        /**
         * The components of a structured value, split at ";" that is not escaped.
         */
        private static List<String> splitStructured(String value) {
            List<String> components = new ArrayList<>();
            int start = 0;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\') {
                    i++;
                } else if (c == ';') {
                    components.add(unescape(value.substring(start, i)));
                    start = i + 1;
                }
            }
            components.add(unescape(value.substring(start)));
            return components;
        }

        private static String unescape(String value) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' && i + 1 < value.length()) {
                    char next = value.charAt(++i);
                    builder.append(next == 'n' || next == 'N' ? '\n' : next);
                } else {
                    builder.append(c);
                }
            }
            return builder.toString();
        }
    }
}
