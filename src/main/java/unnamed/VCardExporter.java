/*
 * Builds a vCard for one contact with ez-vcard and writes it to the given path. The avatar, when
 * present, is downloaded, compressed to JPEG and embedded as a photo, and the display name becomes
 * the formatted name. Each custom field is looked up in the user config and, by its configured
 * type, becomes a phone number, email, address or URL. The File for the path is returned even if
 * writing failed.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Kind;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

public class VCardExporter {

    /**
     * The auth header is used only to fetch the avatar; write errors are printed rather than
     * thrown.
     */
    public static File exportContactVCard(Contact contact, UserConfig config, String authHeader, String path) {

        VCard vCard = new VCard();
        vCard.setKind(Kind.individual());

        // PHOTO
        if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
            Bitmap bitmap = null;
            try {
                // Requests a decode sampled for a 200 by 200 target; a FileNotFoundException is
                // printed and the bitmap stays null.
                bitmap = BitmapUtils.decodeSampledFromStream(contact.getAvatarUrl(), authHeader, 200, 200);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            byte[] boaByte = BitmapUtils.compressToJpeg(bitmap);
            Photo photo = new Photo(boaByte, ImageType.JPEG);
            vCard.addPhoto(photo);
        }

        // Name
        vCard.setFormattedName(contact.getDisplayName());

        // Custom fields

        for (Map.Entry<String, String> entry : contact.getCustomFieldsMapping().entrySet()) {
            String fieldId = entry.getKey();
            String fieldValue = entry.getValue();
            // Fields with no definition in the config are skipped, as are defined fields whose
            // type is none of the four handled below.
            CustomField customField = config.getCustomField(fieldId);
            if (customField != null) {
                // PHONE
                if (customField.getType().equals("FIELD_PHONE")) {
                    // The lowercased field name is matched against the standard vCard telephone
                    // types; a name like "Cell" maps to the cell type, while an unmatched name is
                    // written as a raw TYPE parameter keeping its original case.
                    TelephoneType phoneType = TelephoneType.find(customField.getName().toLowerCase());
                    if (phoneType == null) {
                        Telephone telephone = new Telephone(fieldValue);
                        telephone.addParameter("TYPE", customField.getName());
                        vCard.addTelephoneNumber(telephone);
                    } else {
                        vCard.addTelephoneNumber(fieldValue, new TelephoneType[]{phoneType});
                    }
                }

                // EMAIL
                else if (customField.getType().equals("FIELD_EMAIL")) {
                    // Same matching as phones: a standard email type when the name matches,
                    // otherwise the field name as a raw TYPE parameter.
                    EmailType emailType = EmailType.find(customField.getName().toLowerCase());
                    if (emailType == null) {
                        Email email = new Email(fieldValue);
                        email.addParameter("TYPE", customField.getName());
                        vCard.addEmail(email);
                    } else {
                        vCard.addEmail(fieldValue, new EmailType[]{emailType});
                    }
                }

                // ADDRESS
                else if (customField.getType().equals("FIELD_ADDRESS")) {
                    Address address = new Address();
                    // The whole value goes into the street part; it is not split into city, region
                    // or postal code.
                    address.setStreetAddress(fieldValue);
                    AddressType addressType = AddressType.find(customField.getName().toLowerCase());
                    if (addressType == null) {
                        address.addParameter("TYPE", customField.getName());
                    } else {
                        address.getTypes().add(addressType);
                    }
                    vCard.addAddress(address);
                }

                // WEBSITE
                else if (customField.getType().equals("FIELD_URL")) {
                    // Website values are added as given, with no type parameter.
                    vCard.addUrl(fieldValue);
                }
            }
        }

        // Writing raw vCard to file
        File file = new File(path);
        try {
            Ezvcard.write(vCard).go(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }
}
