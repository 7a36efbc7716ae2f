/*
 * Maps file extensions and content types to drawable resource ids for attachment icons. Three
 * public HashMaps are filled once in the static initializer when the class is first used. iconFor
 * reads only mimeIcons and urlIcons, in that order, and falls back to icn_large_unknown. All
 * lookups are exact string matches, so differences in case, added parameters and unlisted subtypes
 * all miss.
 */
package unnamed;

import java.util.HashMap;

/**
 * Holds only static state; nothing here needs an instance.
 */
public class MimeIcons {

    /**
     * Keys are lowercase extensions without the leading dot, such as "pdf"; values are icn_f_
     * drawables, a different set from the icn_large_ ones below. iconFor never reads this map.
     */
    public static HashMap<String, Integer> extensionIcons;
    /**
     * Content type to large icon. The maps are public and mutable, so any caller can add or
     * replace entries, and every later lookup sees that change.
     */
    public static HashMap<String, Integer> mimeIcons;
    /**
     * Kept apart from mimeIcons and consulted only after it misses, so a key placed in both maps
     * would get its mimeIcons value.
     */
    public static HashMap<String, Integer> urlIcons;

    static {

        // The JVM finishes this block before any other thread can read the fields, so no caller
        // sees a half-filled map. A repeated put with the same key would simply replace the
        // earlier value.
        extensionIcons = new HashMap<>();
        // The caller must lowercase an extension first: "PDF" does not match this key.
        extensionIcons.put("pdf", R.drawable.icn_f_pdf);
        extensionIcons.put("zip", R.drawable.icn_f_zip);
        extensionIcons.put("txt", R.drawable.icn_f_txt);
        extensionIcons.put("psd", R.drawable.icn_f_psd);
        extensionIcons.put("ai", R.drawable.icn_f_ai);
        extensionIcons.put("doc", R.drawable.icn_f_doc);
        // Old and new Office extensions share one icon: "doc" and "docx" both give icn_f_doc, and
        // likewise xls/xlsx and ppt/pptx below.
        extensionIcons.put("docx", R.drawable.icn_f_doc);
        extensionIcons.put("xls", R.drawable.icn_f_xls);
        extensionIcons.put("xlsx", R.drawable.icn_f_xls);
        extensionIcons.put("ppt", R.drawable.icn_f_ppt);
        extensionIcons.put("pptx", R.drawable.icn_f_ppt);


        mimeIcons = new HashMap<>();
        // Archive types, including both the application/ and multipart/ spellings of zip and gzip,
        // all map to icn_large_zip.
        mimeIcons.put("application/x-7z-compressed", R.drawable.icn_large_zip);
        mimeIcons.put("application/x-compressed", R.drawable.icn_large_zip);
        mimeIcons.put("application/x-gzip", R.drawable.icn_large_zip);
        mimeIcons.put("multipart/x-gzip", R.drawable.icn_large_zip);
        mimeIcons.put("application/x-rar-compressed", R.drawable.icn_large_zip);
        mimeIcons.put("application/x-zip-compressed", R.drawable.icn_large_zip);
        mimeIcons.put("application/zip", R.drawable.icn_large_zip);
        mimeIcons.put("multipart/x-zip", R.drawable.icn_large_zip);

        // Both the registered PDF type and its x- variant give icn_large_pdf.
        mimeIcons.put("application/pdf", R.drawable.icn_large_pdf);
        mimeIcons.put("application/x-pdf", R.drawable.icn_large_pdf);

        // Word and PowerPoint types share icn_large_word; this map has no separate presentation
        // icon.
        mimeIcons.put("application/msword", R.drawable.icn_large_word);
        mimeIcons.put("application/mspowerpoint", R.drawable.icn_large_word);
        mimeIcons.put("application/vnd.ms-powerpoint", R.drawable.icn_large_word);
        mimeIcons.put("application/powerpoint", R.drawable.icn_large_word);
        mimeIcons.put("application/x-mspowerpoint", R.drawable.icn_large_word);

        // Spreadsheet types also give icn_large_word; of the OOXML family only the sheet type
        // appears in this map.
        mimeIcons.put("application/excel", R.drawable.icn_large_word);
        mimeIcons.put("application/x-excel", R.drawable.icn_large_word);
        mimeIcons.put("application/x-msexcel", R.drawable.icn_large_word);
        mimeIcons.put("application/vnd.ms-excel", R.drawable.icn_large_word);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.icn_large_word);

        // Text and script types all map to icn_large_word as well. Because matching is exact,
        // "text/plain; charset=utf-8" misses every key and ends at icn_large_unknown.
        mimeIcons.put("text/vnd.abc", R.drawable.icn_large_word);
        mimeIcons.put("text/html", R.drawable.icn_large_word);
        mimeIcons.put("text/x-audiosoft-intra", R.drawable.icn_large_word);
        mimeIcons.put("text/x-asm", R.drawable.icn_large_word);
        mimeIcons.put("text/asp", R.drawable.icn_large_word);
        mimeIcons.put("text/plain", R.drawable.icn_large_word);
        mimeIcons.put("text/x-c", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.csh", R.drawable.icn_large_word);
        mimeIcons.put("text/css", R.drawable.icn_large_word);
        mimeIcons.put("text/csv", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.elisp", R.drawable.icn_large_word);
        mimeIcons.put("text/x-setext", R.drawable.icn_large_word);
        mimeIcons.put("text/x-fortran", R.drawable.icn_large_word);
        mimeIcons.put("text/vnd.fmi.flexstor", R.drawable.icn_large_word);
        mimeIcons.put("text/x-h", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script", R.drawable.icn_large_word);
        mimeIcons.put("text/x-component", R.drawable.icn_large_word);
        mimeIcons.put("text/webviewhtml", R.drawable.icn_large_word);
        mimeIcons.put("text/x-java-source", R.drawable.icn_large_word);
        mimeIcons.put("text/javascript", R.drawable.icn_large_word);
        mimeIcons.put("text/ecmascript", R.drawable.icn_large_word);
        // Script types under application/ sit in the text group and get the same icon.
        mimeIcons.put("application/x-javascript", R.drawable.icn_large_word);
        mimeIcons.put("application/javascript", R.drawable.icn_large_word);
        mimeIcons.put("application/ecmascript", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.ksh", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.lisp", R.drawable.icn_large_word);
        mimeIcons.put("text/x-la-asf", R.drawable.icn_large_word);
        mimeIcons.put("text/x-m", R.drawable.icn_large_word);
        mimeIcons.put("text/mcf", R.drawable.icn_large_word);
        mimeIcons.put("text/x-pascal", R.drawable.icn_large_word);
        mimeIcons.put("text/pascal", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.perl", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.perl-module", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.phyton", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.rexx", R.drawable.icn_large_word);
        mimeIcons.put("text/richtext", R.drawable.icn_large_word);
        mimeIcons.put("text/vnd.rn-realtext", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.guile", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.scheme", R.drawable.icn_large_word);
        mimeIcons.put("text/sgml", R.drawable.icn_large_word);
        mimeIcons.put("text/x-sgml", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.sh", R.drawable.icn_large_word);
        mimeIcons.put("text/x-server-parsed-html", R.drawable.icn_large_word);
        mimeIcons.put("text/x-speech", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.tcl", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.tcsh", R.drawable.icn_large_word);
        // application/plain and application/i-deas are grouped with text too.
        mimeIcons.put("application/plain", R.drawable.icn_large_word);
        mimeIcons.put("text/tab-separated-values", R.drawable.icn_large_word);
        mimeIcons.put("text/x-uil", R.drawable.icn_large_word);
        mimeIcons.put("text/uri-list", R.drawable.icn_large_word);
        mimeIcons.put("application/i-deas", R.drawable.icn_large_word);
        mimeIcons.put("text/x-uuencode", R.drawable.icn_large_word);
        // text/x-vcalendar is in the text group, while text/calendar further down gets the binary
        // icon.
        mimeIcons.put("text/x-vcalendar", R.drawable.icn_large_word);
        mimeIcons.put("text/vnd.wap.wml", R.drawable.icn_large_word);
        mimeIcons.put("text/vnd.wap.wmlscript", R.drawable.icn_large_word);
        mimeIcons.put("text/scriplet", R.drawable.icn_large_word);
        mimeIcons.put("text/xml", R.drawable.icn_large_word);
        mimeIcons.put("text/x-script.zsh", R.drawable.icn_large_word);

        // Image types map to icn_large_image.
        mimeIcons.put("image/x-jg", R.drawable.icn_large_image);
        mimeIcons.put("image/bmp", R.drawable.icn_large_image);
        mimeIcons.put("image/x-windows-bmp", R.drawable.icn_large_image);
        mimeIcons.put("image/vnd.dwg", R.drawable.icn_large_image);
        mimeIcons.put("image/x-dwg", R.drawable.icn_large_image);
        mimeIcons.put("image/florian", R.drawable.icn_large_image);
        mimeIcons.put("image/fif", R.drawable.icn_large_image);
        mimeIcons.put("image/vnd.fpx", R.drawable.icn_large_image);
        mimeIcons.put("image/vnd.net-fpx", R.drawable.icn_large_image);
        mimeIcons.put("image/g3fax", R.drawable.icn_large_image);
        mimeIcons.put("image/gif", R.drawable.icn_large_image);
        mimeIcons.put("image/x-icon", R.drawable.icn_large_image);
        mimeIcons.put("image/ief", R.drawable.icn_large_image);
        mimeIcons.put("image/jpeg", R.drawable.icn_large_image);
        mimeIcons.put("image/pjpeg", R.drawable.icn_large_image);
        mimeIcons.put("image/x-jps", R.drawable.icn_large_image);
        mimeIcons.put("image/jutvision", R.drawable.icn_large_image);
        mimeIcons.put("image/vasa", R.drawable.icn_large_image);
        mimeIcons.put("image/naplps", R.drawable.icn_large_image);
        mimeIcons.put("image/x-niff", R.drawable.icn_large_image);
        mimeIcons.put("image/x-portable-bitmap", R.drawable.icn_large_image);
        mimeIcons.put("image/x-pict", R.drawable.icn_large_image);
        mimeIcons.put("image/x-pcx", R.drawable.icn_large_image);
        mimeIcons.put("image/x-portable-graymap", R.drawable.icn_large_image);
        mimeIcons.put("image/x-portable-greymap", R.drawable.icn_large_image);
        mimeIcons.put("image/pict", R.drawable.icn_large_image);
        mimeIcons.put("image/x-xpixmap", R.drawable.icn_large_image);
        mimeIcons.put("image/x-portable-anymap", R.drawable.icn_large_image);
        mimeIcons.put("image/x-portable-pixmap", R.drawable.icn_large_image);
        mimeIcons.put("image/png", R.drawable.icn_large_image);
        mimeIcons.put("image/vnd.adobe.photoshop", R.drawable.icn_large_image);
        // Photoshop files sent with an application/ type count as images here, whereas the
        // extension map gives "psd" its own icn_f_psd.
        mimeIcons.put("application/x-photoshop", R.drawable.icn_large_image);
        mimeIcons.put("application/photoshop", R.drawable.icn_large_image);
        mimeIcons.put("application/psd", R.drawable.icn_large_image);
        mimeIcons.put("image/psd", R.drawable.icn_large_image);
        // image/x-quicktime is listed as an image, not with the video types.
        mimeIcons.put("image/x-quicktime", R.drawable.icn_large_image);
        mimeIcons.put("image/cmu-raster", R.drawable.icn_large_image);
        mimeIcons.put("image/x-cmu-raster", R.drawable.icn_large_image);
        mimeIcons.put("image/vnd.rn-realflash", R.drawable.icn_large_image);
        mimeIcons.put("image/x-rgb", R.drawable.icn_large_image);
        mimeIcons.put("image/vnd.rn-realpix", R.drawable.icn_large_image);
        mimeIcons.put("image/tiff", R.drawable.icn_large_image);
        mimeIcons.put("image/x-tiff", R.drawable.icn_large_image);
        mimeIcons.put("image/vnd.wap.wbmp", R.drawable.icn_large_image);
        mimeIcons.put("image/x-xbitmap", R.drawable.icn_large_image);
        mimeIcons.put("image/x-xbm", R.drawable.icn_large_image);
        mimeIcons.put("image/xbm", R.drawable.icn_large_image);
        mimeIcons.put("image/vnd.xiff", R.drawable.icn_large_image);
        mimeIcons.put("image/xpm", R.drawable.icn_large_image);
        mimeIcons.put("image/x-xwd", R.drawable.icn_large_image);
        mimeIcons.put("image/x-xwindowdump", R.drawable.icn_large_image);

        // Audio types map to icn_large_audio.
        mimeIcons.put("audio/aac", R.drawable.icn_large_audio);
        mimeIcons.put("audio/aiff", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-aiff", R.drawable.icn_large_audio);
        mimeIcons.put("audio/basic", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-au", R.drawable.icn_large_audio);
        mimeIcons.put("audio/make", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-gsm", R.drawable.icn_large_audio);
        mimeIcons.put("audio/it", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-jam", R.drawable.icn_large_audio);
        mimeIcons.put("audio/midi", R.drawable.icn_large_audio);
        mimeIcons.put("audio/nspaudio", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-nspaudio", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-liveaudio", R.drawable.icn_large_audio);
        mimeIcons.put("audio/mpeg", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-mpequrl", R.drawable.icn_large_audio);
        mimeIcons.put("audio/mp4", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-mid", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-midi", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-vnd.audioexplosion.mjuicemediafile", R.drawable.icn_large_audio);
        mimeIcons.put("audio/mod", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-mod", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-mpeg", R.drawable.icn_large_audio);
        mimeIcons.put("audio/mpeg3", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-mpeg-3", R.drawable.icn_large_audio);
        mimeIcons.put("audio/mp3", R.drawable.icn_large_audio);
        // Keys are case-sensitive: "audio/OGG" would not find this entry.
        mimeIcons.put("audio/ogg", R.drawable.icn_large_audio);
        mimeIcons.put("audio/make.my.funk", R.drawable.icn_large_audio);
        mimeIcons.put("audio/vnd.qcelp", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-pn-realaudio", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-pn-realaudio-plugin", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-realaudio", R.drawable.icn_large_audio);
        mimeIcons.put("audio/mid", R.drawable.icn_large_audio);
        mimeIcons.put("audio/s3m", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-psid", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-adpcm", R.drawable.icn_large_audio);
        mimeIcons.put("audio/tsp-audio", R.drawable.icn_large_audio);
        mimeIcons.put("audio/tsplayer", R.drawable.icn_large_audio);
        mimeIcons.put("audio/voc", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-voc", R.drawable.icn_large_audio);
        mimeIcons.put("audio/voxware", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-twinvq-plugin", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-twinvq", R.drawable.icn_large_audio);
        mimeIcons.put("audio/wav", R.drawable.icn_large_audio);
        mimeIcons.put("audio/x-wav", R.drawable.icn_large_audio);
        mimeIcons.put("audio/webm", R.drawable.icn_large_audio);
        mimeIcons.put("audio/xm", R.drawable.icn_large_audio);

        // Video types map to icn_large_video, including some under application/, such as the
        // mplayer2 and mpegURL types.
        mimeIcons.put("video/3gpp", R.drawable.icn_large_video);
        mimeIcons.put("video/animaflex", R.drawable.icn_large_video);
        mimeIcons.put("video/x-ms-asf", R.drawable.icn_large_video);
        mimeIcons.put("application/x-mplayer2", R.drawable.icn_large_video);
        mimeIcons.put("video/x-ms-asf-plugin", R.drawable.icn_large_video);
        mimeIcons.put("application/x-troff-msvideo", R.drawable.icn_large_video);
        mimeIcons.put("video/avi", R.drawable.icn_large_video);
        mimeIcons.put("video/msvideo", R.drawable.icn_large_video);
        mimeIcons.put("video/x-msvideo", R.drawable.icn_large_video);
        mimeIcons.put("video/avs-video", R.drawable.icn_large_video);
        mimeIcons.put("video/x-dv", R.drawable.icn_large_video);
        mimeIcons.put("video/dl", R.drawable.icn_large_video);
        mimeIcons.put("video/x-dl", R.drawable.icn_large_video);
        mimeIcons.put("video/fli", R.drawable.icn_large_video);
        mimeIcons.put("video/x-fli", R.drawable.icn_large_video);
        mimeIcons.put("video/x-flv", R.drawable.icn_large_video);
        mimeIcons.put("video/x-atomic3d-feature", R.drawable.icn_large_video);
        mimeIcons.put("video/gl", R.drawable.icn_large_video);
        mimeIcons.put("video/x-gl", R.drawable.icn_large_video);
        mimeIcons.put("video/x-isvideo", R.drawable.icn_large_video);
        mimeIcons.put("video/mpeg", R.drawable.icn_large_video);
        // Matches only with "URL" in capitals exactly as written.
        mimeIcons.put("application/x-mpegURL", R.drawable.icn_large_video);
        mimeIcons.put("video/x-motion-jpeg", R.drawable.icn_large_video);
        mimeIcons.put("video/quicktime", R.drawable.icn_large_video);
        mimeIcons.put("video/x-sgi-movie", R.drawable.icn_large_video);
        mimeIcons.put("video/x-mpeg", R.drawable.icn_large_video);
        mimeIcons.put("video/x-mpeq2a", R.drawable.icn_large_video);
        mimeIcons.put("video/mp4", R.drawable.icn_large_video);
        mimeIcons.put("video/x-qtc", R.drawable.icn_large_video);
        mimeIcons.put("video/vnd.rn-realvideo", R.drawable.icn_large_video);
        mimeIcons.put("video/x-scm", R.drawable.icn_large_video);
        // Stored with uppercase MP2T; "video/mp2t" in lower case misses and gets the unknown icon.
        mimeIcons.put("video/MP2T", R.drawable.icn_large_video);
        mimeIcons.put("video/vdo", R.drawable.icn_large_video);
        mimeIcons.put("video/vivo", R.drawable.icn_large_video);
        mimeIcons.put("video/vnd.vivo", R.drawable.icn_large_video);
        mimeIcons.put("video/vosaic", R.drawable.icn_large_video);
        mimeIcons.put("video/x-ms-wmv", R.drawable.icn_large_video);
        mimeIcons.put("video/x-amt-demorun", R.drawable.icn_large_video);
        mimeIcons.put("video/x-amt-showrun", R.drawable.icn_large_video);

        // Calendars and generic octet streams share icn_large_binary, so a file labelled
        // application/octet-stream shows that icon, while a type absent from every map shows
        // icn_large_unknown.
        mimeIcons.put("text/calendar", R.drawable.icn_large_binary);
        mimeIcons.put("application/octet-stream", R.drawable.icn_large_binary);

        // The three application/tw- types all share icn_large_url.
        urlIcons = new HashMap<>();
        urlIcons.put("application/tw-url", R.drawable.icn_large_url);
        urlIcons.put("application/tw-form", R.drawable.icn_large_url);
        urlIcons.put("application/tw-article", R.drawable.icn_large_url);
    }

    /**
     * Looks in mimeIcons first, then urlIcons, then falls back. Example: "video/mp4" hits
     * mimeIcons and returns icn_large_video; "application/tw-form" misses there and returns
     * icn_large_url; "image/webp" is in neither map and returns icn_large_unknown. A null
     * contentType is allowed, because HashMap.get accepts null and simply finds nothing.
     */
    public static int iconFor(String contentType) {

        // Integer rather than int, so a miss shows up as null instead of failing on unboxing.
        Integer icon = mimeIcons.get(contentType);
        if (icon == null) {
            icon = urlIcons.get(contentType);
        }

        // Unboxing happens only after the null check, so the return never throws.
        return icon == null ? R.drawable.icn_large_unknown : icon;
    }
}
