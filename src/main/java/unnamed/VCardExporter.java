package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class VCardExporter {

    /**
     * Always returns the target file, even when writing failed; callers must check its contents.
     */
    public static File exportContactVCard(Contact contact, UserConfig config, String authHeader, String path) {

        ContactCard vCard = new ContactCard();
        vCard.setKind(CardKind.getDefault());

        // PHOTO
        if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
            Bitmap bitmap = null;
            try {
                // Avatar is sampled to about 200 by 200; on a missing stream the bitmap stays null
                // and is still compressed.
                bitmap = BitmapUtils.decodeSampledFromStream(contact.getAvatarUrl(), authHeader, 200, 200);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            byte[] boaByte = BitmapUtils.compressToJpeg(bitmap);
            PhotoEntry photo = new PhotoEntry(boaByte, PhotoFormat.JPEG);
            vCard.addPhoto(photo);
        }

        // Name
        vCard.setFormattedName(contact.getDisplayName());

        // Custom fields

        for (Map.Entry<String, String> entry : contact.getCustomFieldsMapping().entrySet()) {
            String fieldId = entry.getKey();
            String fieldValue = entry.getValue();
            CustomField customField = config.getCustomField(fieldId);
            // Fields with no definition in the config are skipped, as are types other than phone,
            // email, address and URL.
            if (customField != null) {
                // PHONE
                if (customField.getType().equals("FIELD_PHONE")) {
                    // Field names matching a known label use it; any other name becomes a
                    // free-text TYPE parameter.
                    PhoneLabel phoneType = PhoneLabel.find(customField.getName().toLowerCase());
                    if (phoneType == null) {
                        PhoneEntry telephone = new PhoneEntry(fieldValue);
                        telephone.addParameter("TYPE", customField.getName());
                        vCard.addPhone(telephone);
                    } else {
                        vCard.addPhoneNumber(fieldValue, new PhoneLabel[]{phoneType});
                    }
                }

                // EMAIL
                else if (customField.getType().equals("FIELD_EMAIL")) {
                    EmailLabel emailType = EmailLabel.find(customField.getName().toLowerCase());
                    if (emailType == null) {
                        EmailEntry email = new EmailEntry(fieldValue);
                        email.addParameter("TYPE", customField.getName());
                        vCard.addEmail(email);
                    } else {
                        vCard.addEmailAddress(fieldValue, new EmailLabel[]{emailType});
                    }
                }

                // ADDRESS
                else if (customField.getType().equals("FIELD_ADDRESS")) {
                    AddressEntry address = new AddressEntry();
                    address.setText(fieldValue);
                    AddressLabel addressType = AddressLabel.find(customField.getName().toLowerCase());
                    if (addressType == null) {
                        address.addParameter("TYPE", customField.getName());
                    } else {
                        address.addType(addressType);
                    }
                    vCard.addAddress(address);
                }

                // WEBSITE
                else if (customField.getType().equals("FIELD_URL")) {
                    vCard.addUrl(fieldValue);
                }
            }
        }

        // Writing raw vCard to file
        File file = new File(path);
        try {
            // Write errors are only logged.
            dej.a(vCard).a(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }
}
