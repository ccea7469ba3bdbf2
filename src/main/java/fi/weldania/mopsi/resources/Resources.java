package fi.weldania.mopsi.resources;

/**
 * Holds the user-interface texts for each supported locale. Each ID_ constant is a column index
 * into every row of the string table, so an ID value must equal the position of its text in each
 * row.
 */
public class Resources {

    // Resource identifiers
    public static final int ID_EXIT = 0;
    public static final int ID_NEWIMAGE = 1;
    public static final int ID_BACK = 2;
    public static final int ID_DESCRIPTION = 3;
    public static final int ID_SNAPSHOT = 4;
    public static final int ID_SHOWMAP = 5;
    public static final int ID_SEND = 6;
    public static final int ID_CONFIRM = 7;
    public static final int ID_FIXEDSP = 8;
    public static final int ID_DEBUG = 9;
    public static final int ID_SETTINGS = 10;
    public static final int ID_OK = 11;
    public static final int ID_YES = 12;
    public static final int ID_NO = 13;
    public static final int ID_TITLE = 14;
    public static final int ID_CANCEL = 15;
    public static final int ID_DEBUGSCR = 16;
    public static final int ID_NOTSUPPORTED = 17;
    public static final int ID_QUERY_EXIT = 18;
    public static final int ID_QUERY_LANGUAGE_TITLE = 19;
    public static final int ID_QUERY_LANGUAGE = 20;
    public static final int ID_CONFLOC = 21;
    /**
     * The eight compass IDs run 22 to 29 in clockwise order from north, so ID_NORTH + k names the
     * k-th point for k in 0..7.
     */
    public static final int ID_NORTH = 22;
    public static final int ID_NORTH_EAST = 23;
    public static final int ID_EAST = 24;
    public static final int ID_SOUTH_EAST = 25;
    public static final int ID_SOUTH = 26;
    public static final int ID_SOUTH_WEST = 27;
    public static final int ID_WEST = 28;
    public static final int ID_NORTH_WEST = 29;
    /**
     * The three upload IDs are consecutive, and so are the three locating IDs at 52 to 54. Their
     * texts differ only in the number of trailing dots, so each group can be reached as its first
     * ID plus 0, 1 or 2.
     */
    public static final int ID_SENDING_IMG1 = 30;
    public static final int ID_SENDING_IMG2 = 31;
    public static final int ID_SENDING_IMG3 = 32;
    public static final int ID_SENDING_INFO = 33;
    public static final int ID_SEND_OK = 34;
    public static final int ID_SEND_FAIL = 35;
    public static final int ID_WAIT_GRAPH = 36;
    public static final int ID_FIXEDLOC = 37;
    public static final int ID_LOCATION = 38;
    public static final int ID_DEBUG_TEXT = 39;
    public static final int ID_IMAGETYPE = 40;
    public static final int ID_RESOLUTION = 41;
    public static final int ID_MAPSERVER = 42;
    public static final int ID_UPLOADSERVER = 43;
    public static final int ID_STEPPING = 44;
    public static final int ID_LANGUAGE = 45;
    public static final int ID_QUERYGRAPH = 46;
    public static final int ID_DIRECTION = 47;
    public static final int ID_PROJECT = 48;
    public static final int ID_USERID = 49;
    public static final int ID_GPSSTATUS = 50;
    public static final int ID_LOADING_MAP = 51;
    public static final int ID_LOCATING_1 = 52;
    public static final int ID_LOCATING_2 = 53;
    public static final int ID_LOCATING_3 = 54;
    public static final int ID_AUTOMATIC = 55;
    public static final int ID_NORMAL = 56;
    public static final int ID_CAMERA = 57;
    public static final int ID_NO_GRAPH = 58;
    public static final int ID_ABOUT = 59;
    public static final int ID_ABOUT_TITLE = 60;
    public static final int ID_ABOUT_PRE = 61;
    public static final int ID_ABOUT_POST = 62;
    public static final int ID_SAVE = 63;
    public static final int ID_UNKNOWN = 64;
    public static final int ID_CONFIRM_LOCATION = 65;
    public static final int ID_CONFIRM_DIRECTION = 66;

    /**
     * The order here must match the row order of strings: "fi-FI" selects row 0 and "en" selects
     * row 1. A tag is only found if it matches an entry exactly, including case, so "fi" or
     * "en-GB" fall through to the default row.
     */
    private static final String supportedLocales[] = {"fi-FI", "en"};

    /**
     * Every row must hold 67 entries, one for each ID from 0 to 66, in ID order. If an entry is
     * left out, every later text in that row shifts onto the wrong ID, and the last IDs throw out
     * of bounds. A new ID goes at the end, with a text added to every row.
     */
    private static final String strings[][] = {
        // Finnish translation
        {"Poistu",                                          // Exit
         "Uusi kuva",                                       // New image
         "Takaisin",                                        // Back
         "Kuvaus",                                          // Description
         "Ota kuva",                                        // Trigger camera
         "N\u00e4yt\u00e4 kartta",                          // Show map
         "L\u00e4het\u00e4",                                // Send
         "Vahvista",                                        // Confirm
         "Lukitse TP",                                      // Lock to this TP
         "Debug",                                           // Debug mode
         "Asetukset",                                       // Settings
         "OK",                                              // Ok
         "Kyll\u00e4",                                      // Yes
         "Ei",                                              // No
         "ImaGeo - versio ",                                // Title
         "Peruuta",                                         // Cancel
         "Debug n\u00e4kym\u00e4",                          // The debug screen in debug mode
         "ImaGeo ei voi ottaa kuvia laitteella.",           // Not supported
         "Poistutaanko?",                                   // Exit confirmation query
         "Kielenvaihto",                                    // Language
         "Poistutaanko kielenvaihtoa varten?",              // Change language query
         "Vahvistettu sijainti",                            // Confirmed location
         "Pohjoinen",                                       // N
         "Koillinen",                                       // NE
         "It\u00e4",                                        // E
         "Kaakko",                                          // SE
         "Etel\u00e4",                                      // S
         "Lounas",                                          // SW
         "L\u00e4nsi",                                      // W
         "Luode",                                           // NW
         "L\u00e4hetet\u00e4\u00e4n kuva.",                 // Uploading image.
         "L\u00e4hetet\u00e4\u00e4n kuva..",                // Uploading image..
         "L\u00e4hetet\u00e4\u00e4n kuva...",               // Uploading image...
         "L\u00e4hetet\u00e4\u00e4n tietoja...",            // Uploading info
         "Tiedonl\u00e4hetys onnistui.\n",                  // Sending succeeded
         "Tiedonl\u00e4hetys ep\u00e4onnistui.",            // Sending failed
         "Odotetaan kaaviota... \n(EI TOTEUTETTU)",         // Waiting for graph
         "Lukittu sijainti",                                // Fixed location
         "Sijainti",                                        // Location
         "Debug teksti:\n",                                 // Debug text
         "Kuvan tyyppi",                                    // Image format
         "Resoluutio",                                      // Resolution
         "Karttapalvelin",                                  // Map server
         "L\u00e4hetyspalvelin",                            // Upload server
         "Askellus",                                        // Stepping
         "Kieli",                                           // Language
         "Pyyd\u00e4 kaavio",                               // Query graph
         "Suunta",                                          // Direction
         "Projekti",                                        // Project
         "K\u00e4ytt\u00e4j\u00e4tunnus",                   // User identification
         "\nGPS tila: ",                                    // The constant part of the GPS status field
         "Ladataan karttaa,\nodota hetki...",               // Loading map
         "Haetaan sijaintia.",                              // Locating 1
         "Haetaan sijaintia..",                             // Locating 2
         "Haetaan sijaintia...",                            // Locating 3
         "Automaattinen",                                   // Automatic camera
         "Normaali",                                        // Normal camera (when in automatic mode)
         "Haluatko varmasti ottaa uuden kuvan?",            // New image confirmed
         "Valittu l\u00e4hetyspalvelin ei tue kaavion palautusta.", // No graph alert
         "Tietoja",                                         // About
         "Tietoja ImaGeosta",                               // About title
         "ImaGeo, Versio ",                                 // About label before version
         "\nCopyright \u00a9 2011.\nKaikki oikeudet pid\u00e4tet\u00e4\u00e4n.\nEsimerkkiopisto.\nEsimerkkitiimi.", // About label after version
         "Tallenna",                                        // Save
         "<tuntematon>",                                    // Unknown
         "Vahvista sijainti",	                            // Confirm Location in map screen
         "Vahvista suuntaan"                                // Confirm Direction in map screen
        },

        // English translation
        {"Exit",                                          // Exit
         "New image",                                     // New image
         "Back",                                          // Back
         "Description",                                   // Description
         "Snapshot",                                      // Trigger camera
         "Show map",                                      // Show map
         "Send",                                          // Send
         "Confirm",                                       // Confirm
         "Fix to SP",                                     // Lock to this TP
         "Debug",                                         // Debug mode
         "Settings",                                      // Settings
         "OK",                                            // Ok
         "Yes",                                           // Yes
         "No",                                            // No
         "ImaGeo - version ",                             // Title
         "Cancel",                                        // Cancel
         "Debug screen",                                  // The debug screen in debug mode
         "ImaGeo cannot use this device to take pictures.",// Not supported
         "Exit?",                                         // Exit confirmation query
         "Language",                                      // Language
         "Exit for language change?",                     // Change language query
         "Confirmed location",                            // Confirmed location
         "N",                                             // N
         "NE",                                            // NE
         "E",                                             // E
         "SE",                                            // SE
         "S",                                             // S
         "SW",                                            // SW
         "W",                                             // W
         "NW",                                            // NW
         "Uploading image.",                              // Uploading image.
         "Uploading image..",                             // Uploading image..
         "Uploading image...",                            // Uploading image...
         "Uploading info...",                             // Uploading info
         "Upload completed.\n",                           // Sending succeeded
         "Upload failed.",                                // Sending failed
         "Waiting graph... \n(NOT IMPLEMENTED)",          // Waiting for graph
         "Fixed location",                                // Fixed location
         "Location",                                      // Location
         "Debug text:\n",                                 // Debug text
         "Image format",                                  // Image format
         "Resolution",                                    // Resolution
         "Map server",                                    // Map server
         "Upload server",                                 // Upload server
         "Stepping",                                      // Stepping
         "Language",                                      // Language
         "Query graph",                                   // Query graph
         "Direction",                                     // Direction
         "Project",                                       // Project
         "User id",                                       // User identification
         "\nGPS status: ",                                // The constant part of the GPS status field
         "Loading map,\nplease wait...",                  // Loading map
         "Updating coordinates.",                         // Locating 1
         "Updating coordinates..",                        // Locating 2
         "Updating coordinates...",                       // Locating 3
         "Automatic",                                     // Automatic camera
         "Normal",                                        // Normal camera (when in automatic mode)
         "Are you sure that you want to take a new image?", // New image confirmed
         "Selected upload server does not support graph queries.", // No graph alert
         "About",                                         // About
         "About ImaGeo",                                  // About title
         "ImaGeo, Version ",                              // About label before version
         "\nCopyright \u00a9 2011.\nAll rights reserved.\nExample University.\nExample Team.",  // About label after version
         "Save",                                          // Save
         "<undefined>",                                   // Unknown
         "Confirm Location",	                          // Confirm Location in map screen
         "Confirm Direction"                              // Confirm Direction in map screen
       }
    };

    /**
     * Returns the text for id in the given locale. A null or unsupported locale gets row 0. For
     * example, ("en", ID_SEND) gives "Send", while ("en-GB", ID_SEND) gives the row-0 entry at
     * index 6. An id outside 0..66 throws ArrayIndexOutOfBoundsException, because nothing checks
     * it here.
     */
    public static String getString(String locale, int id) {
        // -1 means no locale has matched yet; no array row can have that index.
        int translation_id = -1;

        if (locale == null) {
            // Without this, a null locale would throw NullPointerException at locale.equals below.
            // The replacement equals no entry in supportedLocales, so it takes the fallback path.
            locale = new String(""); // We want to be able to handle nulls
        }

        // This is a linear scan where the first exact match wins, so duplicate tags in
        // supportedLocales would make the later row unreachable.
        for (int i=0; i < supportedLocales.length; i++) {
            if (locale.equals(supportedLocales[i])) {
                translation_id = i;
                break;
            }
        }

        // The fallback is always row 0, so reordering supportedLocales and strings also changes
        // which language unknown locales get.
        if (translation_id == -1) {
            // Unsupported locale: fall back to the first string table
            translation_id = 0;
        }

        // The id is used as given, so the caller must pass one of the ID_ constants.
        return strings[translation_id][id];

    }
}
