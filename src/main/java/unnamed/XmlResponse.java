/*
 * Parses the gateway's XML reply into result fields and checks its signature. The raw content
 * block is first cut out as text. A pull parser then walks the whole document, and per-tag flags
 * set on start and end tags decide which field each text node fills. All fields come only from
 * text inside content, except the sign text, which is read only outside it. The content text is
 * then signed with HMAC-SHA512 using the secret key and compared with the received signature. A
 * mismatch or parse error replaces resultCode with a local error code.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlResponse extends BaseResponse {
    /**
     * The exact raw text from <content> through </content>, tags included. The signature is
     * computed over this string, not over the parsed fields.
     */
    public String content;
    public String paymentInfoId;
    public String appId;
    public String merTradeNo;
    /**
     * Text of a sign element found outside content. It stays null if the reply has none, which
     * makes verification fail.
     */
    public String signature;

    public static XmlResponse create(String xmlResponse, String secretKey, Context context) {
        return new XmlResponse(xmlResponse, secretKey, context);
    }

    /**
     * For when there is no reply to parse: success is false and resultCode is API999, so
     * PaymentBase reports it through onPaid.
     */
    public static XmlResponse createEmpty(Context context) {
        XmlResponse instance = new XmlResponse(context);
        instance.success = false;
        return instance;
    }

    /**
     * Sets only the internal error code. Both message fields stay null.
     */
    private XmlResponse(Context context) {
        resultCode = PaymentConfig.errInternal;
    }

    private XmlResponse(String xmlResponse, String secretKey, Context context) {
        // success means a reply arrived and was handled, not that the payment worked. Parse and
        // signature errors leave it true and only change resultCode.
        success = true;
        try {
            parseContent(xmlResponse);

            // On a mismatch, the parsed resultCode is overwritten with API997, so a reply whose
            // signature does not match can never report "0".
            if (verifySign(secretKey) == false)
                resultCode = PaymentConfig.errInvalidSign;
        } catch (XmlPullParserException e) {
            resultCode = PaymentConfig.errInternal;
        } catch (IOException e) {
            resultCode = PaymentConfig.errInternal;
        }
    }

    /**
     * Each flag records whether the parser is inside an element. It is set on the start tag and
     * cleared on the end tag with the same name, without regard to nesting depth.
     */
    private boolean inContent = false;
    private boolean inChiMessage = false;
    private boolean inEngMessage = false;
    private boolean inInternal = false;
    private boolean inAppId = false;
    private boolean inMerTradeNo = false;
    private boolean inPaymentInfoId = false;
    private boolean inResultCode = false;
    private boolean inSign = false;

    private void parseContent(String xmlResponse) throws XmlPullParserException, IOException {
        // keep the raw <content>...</content> block, it is what the signature covers
        int contentBegin = xmlResponse.indexOf("<content>");
        // The +10 is the length of "</content>", so the substring ends just after the closing tag.
        // Searching from contentBegin finds the first closing tag after the opening one.
        int contentEnd = xmlResponse.indexOf("</content>", contentBegin) + 10;
        content = xmlResponse.substring(contentBegin, contentEnd);

        XmlPullParserFactory factory;
        XmlPullParser parser;
        int event;
        try {
            factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local name, so prefixed tags still
            // match the names in setTagFlag.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlResponse));
            event = parser.getEventType();
        } catch (XmlPullParserException e) {
            throw e;
        }

        try {
            // Events other than start tags, end tags and text, such as the document start, are
            // ignored. Each pass advances to the next event.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        setTagFlag(parser.getName(), true);
                        break;
                    case XmlPullParser.END_TAG:
                        setTagFlag(parser.getName(), false);
                        break;
                    case XmlPullParser.TEXT:
                        handleText(parser.getText());
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Tag names not listed here change no flag, so unknown elements are ignored.
     */
    private void setTagFlag(String tagName, boolean startTag) {
        if (tagName.equals("content"))
            inContent = startTag;
        else if (tagName.equals("chiMessage"))
            inChiMessage = startTag;
        else if (tagName.equals("engMessage"))
            inEngMessage = startTag;
        else if (tagName.equals("internal"))
            inInternal = startTag;
        else if (tagName.equals("appId"))
            inAppId = startTag;
        else if (tagName.equals("merTradeNo"))
            inMerTradeNo = startTag;
        else if (tagName.equals("paymentInfoId"))
            inPaymentInfoId = startTag;
        else if (tagName.equals("resultCode"))
            inResultCode = startTag;
        else if (tagName.equals("sign"))
            inSign = startTag;
    }

    private void handleText(String text) {
        // Only the first set flag in this order takes the text. For example, text under
        // content/resultCode sets resultCode, while a resultCode outside content is ignored. If an
        // element has several text events, the last one wins.
        if (inContent) {
            if (inChiMessage)
                chiMessage = text;
            else if (inEngMessage)
                engMessage = text;
            else if (inInternal)
                internal = text;
            else if (inAppId)
                appId = text;
            else if (inMerTradeNo)
                merTradeNo = text;
            else if (inPaymentInfoId)
                paymentInfoId = text;
            else if (inResultCode)
                resultCode = text;
        } else if (inSign) {
            // Read only outside content, so a sign element inside content is ignored.
            signature = text;
        }
    }

    /**
     * Uses the string form of Signer, hashing the raw content block exactly as it was received.
     */
    private boolean verifySign(String secretKey) {
        boolean result;
        Signer signer = new Signer(Signer.HashType.HashTypeHMACSHA512, secretKey);
        String sign;
        try {
            sign = signer.sign(content);
            // A null received signature, or a null or empty secret key, throws here and is caught,
            // so either case counts as a mismatch.
            result = signature.equals(sign);
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }
}
