/*
 * Holds search state in one shared instance. It queues keyword, recommendation, next-bus and
 * search-history requests as tasks on the shared ThreadPool, and it keeps the result Vectors that
 * appendSearchResults and addBusResults fill. getResults either passes the query to the platform
 * as a URL or shows the wait screen, clears old results and queues a keyword search or a
 * coordinate-based recommendation. The selected result and the selected bus are kept apart from
 * their lists, and clearing a list also clears its selection. newBusResults is raised whenever the
 * bus list is cleared and is lowered only through setNewResults.
 */
package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.connection.threads.GetNextBusThread;
import fi.weldania.mopsi.connection.threads.GetSearchHistoryThread;
import fi.weldania.mopsi.connection.threads.KeywordSearchThread;
import fi.weldania.mopsi.connection.threads.RecommendThread;
import fi.weldania.mopsi.data.BusLine;
import fi.weldania.mopsi.data.Result;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ResultListener;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.WaitScreenListener;
import fi.weldania.mopsi.ui.screens.BusResultsScreen;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ThreadPool;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Provides functionality for search (naming) related communications (UI
 * related).
 */
public class SearchController {

    protected Vector searchResults;
    protected boolean searching = false;
    protected int searchStatus = 0;
    protected Result selectedResult = null;
    // search listener (= instance which is used to observe the search etc. happenings)
    protected ResultListener resultListener;
    // name searched
    protected String keyword = "";
    protected Vector busResults = new Vector();
    /**
     * -1 means no bus is selected; getSelectedBusResult then returns null through the bounds check
     * in getBusResultAt.
     */
    protected int selectedBus = -1;
    private boolean newBusResults = true;
    private static SearchController instance;

    public static SearchController getInstance() {
        if (instance == null) {
            instance = new SearchController();
        }

        return instance;
    }

    protected SearchController() {
        searchResults = new Vector();
    } // SearchController

    /**
     * The listener is told only about appended results, through resultsAppended.
     */
    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * Recreates the Vector if it is null, so callers can add to or clear the result without a null
     * check.
     */
    public Vector getSearchResults() {
        if (searchResults == null) {
            searchResults = new Vector();
        } // if
        return searchResults;
    }

    public void getResults(String keyword, Displayable nextScreen) {
        // The stored keyword is cleared; the parameter, not the field, drives the search below.
        this.keyword = "";
        // depending on the WAP setting, send the query
        if (SettingsStore.getInstance().getSettingsSearch().isUseWap()) {
            // use the browser for search
            sendLocationQuery(keyword);
        } // if
        else {
            // A wait screen is optional; without one the search still runs but the display stays
            // as it is.
            WaitScreenListener waitCanvas = ScreenFactory.getInstance().getWaitScreenListener();
            if (waitCanvas != null) {
                waitCanvas.setMessage(new StringBuffer("Searching ").append(keyword).append("...").toString());
                ScreenFactory.getInstance().switchToDisplayable((waitCanvas.getDisplayable()));
            }

            clearResults();
            // An empty keyword turns the request into a recommendation around the current
            // coordinates. These can be NaN if no position was ever set.
            if (keyword.length() > 0) {
                // Start a keyword search thread.
                AbstractMopsiThread keywordSearchThread = new KeywordSearchThread(keyword, nextScreen);
                ThreadPool.getInstance().addTask(keywordSearchThread);
            } else {
                // Get recommendation using current coordinates.
                AbstractMopsiThread keywordRecThread = new RecommendThread(Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude(), Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude(), nextScreen);
                ThreadPool.getInstance().addTask(keywordRecThread);
            }
        }
    }

    /**
     * Same flow as a non-browser search, but with caller-given coordinates and no keyword.
     */
    public void getRecommendation(double latitude, double longitude, Displayable nextScreen) {
        WaitScreenListener waitCanvas = ScreenFactory.getInstance().getWaitScreenListener();
        if (waitCanvas != null) {
            waitCanvas.setMessage("Getting recommendation...");
            ScreenFactory.getInstance().switchToDisplayable((waitCanvas.getDisplayable()));
        }


        clearResults();

        // request recommendation.
        AbstractMopsiThread recommendThread = new RecommendThread(latitude, longitude, nextScreen);
        ThreadPool.getInstance().addTask(recommendThread);
    }

    /**
     * Unlike the other searches, this shows no wait screen; it only resets the bus list and its
     * selection before queuing the request.
     */
    public void getNextBus(double latitude, double longitude, BusResultsScreen nextScreen) {

        clearBusResults();

        // request next buses.
        AbstractMopsiThread nextBusThread = new GetNextBusThread(latitude, longitude, nextScreen);
        ThreadPool.getInstance().addTask(nextBusThread);
    }

    /**
     * Clears the selection as well, so it cannot point at a result that is no longer in the list.
     */
    public void clearResults() {
        getSearchResults().removeAllElements();
        setSelectedResult(null);
    }

    private void sendLocationQuery(String keyword) {
        // The keyword goes percent-encoded (its UTF-8 bytes), so spaces and reserved characters
        // stay part of it.
        StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            bytes = keyword.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding if UTF-8 is unavailable.
            bytes = keyword.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns signed bytes, such as those of multi-byte UTF-8 characters, into
            // values from 0 to 255 before they are compared and converted to hex.
            int b = bytes[i] & 0xff;
            // Letters, digits and "-_.~" pass through unchanged. indexOf(int) matches the byte as
            // a character code.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0) {
                encoded.append((char) b);
            } else {
                // OR-ing with 0x100 forces three hex digits, so substring(1) leaves a zero-padded
                // pair. A space, 0x20, becomes "120", then "20", giving %20.
                encoded.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        // generate string
        String query = new StringBuffer("http://search.example/mopsi/mopsiSearch/mbSearch.php?keyword=").append(encoded).append("&latitude=").append(Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude()).append("&longitude=").append(Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude()).toString();
        Debugger.log(query);
        // start application
        try {
            // Passes the URL to the platform to open; a failure is only logged.
            ScreenFactory.getInstance().getMIDlet().platformRequest(query);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "SendLocationQuery");
        }
    } // sendLocationQuery(String keyword)

    public boolean isSearching() {
        return searching;
    }

    /**
     * Adds to the existing results rather than replacing them. The listener is called only when at
     * least one result arrives.
     */
    public void appendSearchResults(Vector results) {
        if (searchResults == null) {
            searchResults = new Vector();
        }
        for (int i = 0; i < results.size(); i++) {
            searchResults.addElement(results.elementAt(i));
        } // for

        // notify the related listener of new results
        if ((results.size() > 0) && (resultListener != null)) {
            resultListener.resultsAppended();
        } // if
    }

    public void setSelectedResult(Result selectedResult) {
        this.selectedResult = selectedResult;
    }

    public Result getSelectedResult() {
        return selectedResult;
    } // getSelectedResult()

    /**
     * An index at or past the end clears the selection instead of reading outside the list.
     */
    public void setSelectedResult(int selectedIndex) {
        Result result = null;
        if (selectedIndex < getSearchResults().size()) {
            result = (Result) getSearchResults().elementAt(selectedIndex);
        } // if
        setSelectedResult(result);
    } // setSelectedResult(int selectedIndex)

    public void setSearching(boolean searching) {
        this.searching = searching;
    } // setSearching(boolean searching)

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void clearBusResults() {
        busResults.removeAllElements();
        selectedBus = -1;
        newBusResults = true;
    }

    public void addBusResult(BusLine result) {
        busResults.addElement(result);
    }

    public BusLine getBusResultAt(int i) {
        // Out-of-range indexes, including the -1 "no selection" value, return null.
        if (busResults.size() > i && i >= 0) {
            return (BusLine) busResults.elementAt(i);
        }

        return null;
    }

    public int getBusResultsSize() {
        return busResults.size();
    }

    public void setSelectedBusResult(int selectedIndex) {
        selectedBus = selectedIndex;
    }

    public BusLine getSelectedBusResult() {
        return getBusResultAt(selectedBus);
    }

    public void setSelectedBusResult(BusLine busLine) {
        // indexOf returns -1 for a line not in the list, which then reads back as no selection.
        setSelectedBusResult(busResults.indexOf(busLine));
    }

    public void getSearchHistory(long userId) {
        AbstractMopsiThread searchHistoryThread = new GetSearchHistoryThread(userId);
        ThreadPool.getInstance().addTask(searchHistoryThread);
    }

    /**
     * Replaces the whole bus list; through clearBusResults it also drops the selection and raises
     * the new-results flag.
     */
    public void addBusResults(Vector results) {
        clearBusResults();
        for (int i = 0; i < results.size(); i++) {
            addBusResult((BusLine) results.elementAt(i));
        }
    }

    public boolean isNewResults() {
        return newBusResults;
    }

    public void setNewResults(boolean b) {
        newBusResults = b;
    }
} // SearchController
