/*
 * Builds the services form: a location item, a keyword field and the Search, Recommend, Next Bus
 * and Map entries. The keyword field and each of the four entries carry their own default command,
 * which is routed to the item-level commandAction. The single instance is created lazily by
 * getInstance, and the private constructor appends the items in display order. Search, Recommend
 * and Next Bus first check that the current GPS latitude and longitude are not NaN and then ask
 * the search controller for results, naming a results screen as listener; otherwise an error alert
 * is shown. Activation refills the keyword field from the search controller.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.ui.items.MopsiStringItemLocation;
import fi.weldania.mopsi.ui.items.MopsiTextField;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public class MopsiServicesScreen extends MopsiForm implements
		CommandListener, ItemCommandListener {

	private final static String TITLE = "MOPSI Services";
	
	/** Instance of the manager */
	private static MopsiServicesScreen instance;	
	
	//Screens
	private Command backCommandApp;

	//Items
	private Command itemCommandKeywords;
	private Command backCommandGPS;
	/**
	 * Command of the Search entry, typed OK with priority 0; it is matched in the item handler
	 * like the ITEM commands.
	 */
	private Command backCommandSearch;
	private Command itemCommandRecommend;
	private Command itemCommandMap;
	private Command itemCommandNextBus;

	private MopsiTextField textFieldKeywordString;
	
	private MopsiStringItemLocation stringItemLocation;
	private MopsiStringItem stringItemSearch;
	private MopsiStringItem stringItemRecommend;
	private MopsiStringItem stringItemMap;
	private MopsiStringItem stringItemNextBus;
	
	
	public final static String LOCATION_INACTIVE_LABEL = "Location";
	public final static String LOCATION_FIXED_LABEL = "Fixed Location";
	public final static String LOCATION_ACTIVE_LABEL = "Current Location";
	public final static String INVALID_COORDINATES = "No coordinates available";

	
	/**
	 * Creates the MOPSI Services screen, which is used to select search action.
	 */
	public static MopsiServicesScreen getInstance() 
	{
		// The first call builds the form and all its items; later calls return the same object, so
		// field text and item state persist between visits.
		if ( instance==null ) 
		{
			instance = new MopsiServicesScreen();
			
		}
		return instance;
	}
	
	/**
	 * Hide constructor
	 */
	private MopsiServicesScreen()
	{
		// Registering this form as command listener sends screen-level commands, such as the Main
		// Menu back command, to the Displayable commandAction overload.
		super( TITLE );
		super.setCommandListener( this );
		
		// Append order is display order: location, keyword field, Search, Recommend, Next Bus,
		// Map. Each getter creates its item on first call, so these calls also initialise the
		// command fields the handlers compare against.
		this.append( getStringItemLocation() );
		this.append( getTextFieldKeyWord() );
		this.append( getStringItemSearch() );
		this.append( getStringItemRecommend() );
		this.append( getStringItemNextBus() );
		this.append( getStringItemMap() );
		this.addCommand( getBackCommandApp() );
	}


	public String getDefaultTitle() {
		return TITLE;
	}
	
private Command getBackCommandApp() 
{
	if ( backCommandApp == null ) {
		// Both commandAction methods compare commands by reference, so the getters must reuse one
		// instance per command, which the null check guarantees.
		backCommandApp = new Command( "Main Menu", Command.BACK, 1 );
	}
	return backCommandApp;
}
	
	private Command getItemCommandKeywords() 
	{
		if ( itemCommandKeywords == null ) {
			// As default command of the keyword field, selecting the field fires this command,
			// which opens the recent keywords list.
			itemCommandKeywords = new Command( "Keywords", Command.ITEM, 5 );
		}
		

		return itemCommandKeywords;
	}	
	
	private MopsiStringItemLocation getStringItemLocation() 
	{
		if ( stringItemLocation==null )
		{
			stringItemLocation = new MopsiStringItemLocation( ScreenFactory.getInstance().getDisplay(), this );


		}
		return stringItemLocation;
	}
	
	private Command getBackCommandGPS() 
	{
		if( backCommandGPS == null )
			backCommandGPS = new Command( "GPS Status", Command.ITEM, 12 );
		return backCommandGPS;
	}

	
	private TextField getTextFieldKeyWord() 
	{
		if ( textFieldKeywordString == null ) {
			// Keyword input is limited to 32 characters with no input constraint; LAYOUT_EXPAND
			// lets the field take the full row width.
			textFieldKeywordString = new MopsiTextField("Search for:", "", 32,TextField.ANY, this);
			textFieldKeywordString.addCommand( getItemCommandKeywords() );
			textFieldKeywordString.setDefaultCommand( getItemCommandKeywords() );
			textFieldKeywordString.setItemCommandListener( this );
			textFieldKeywordString.setLayout( Item.LAYOUT_EXPAND );
			
		}
		return textFieldKeywordString;
	}
	
	private Command getBackCommandSearch() {
		if( backCommandSearch == null )
			backCommandSearch = new Command( "Search", Command.OK, 0 );
		return backCommandSearch;
	}
	
	private MopsiStringItem getStringItemSearch() {
		if ( stringItemSearch == null ) {
			// Only the Search entry has a real label, "Mopsi Services", which heads the list; the
			// entries below use a single space as label.
			stringItemSearch = new MopsiStringItem("Mopsi Services", "Search", this );
			stringItemSearch.addCommand( getBackCommandSearch() );
			stringItemSearch.setDefaultCommand( getBackCommandSearch() );
			stringItemSearch.setItemCommandListener( this );
			// Preferred size is the form width by one medium system font line, and with
			// NEWLINE_BEFORE and NEWLINE_AFTER each entry sits alone on a one-line row.
			stringItemSearch.setPreferredSize( getWidth(), Font.getFont(
					Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
			stringItemSearch.setLayout( Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE );

		}
		return stringItemSearch;
	}

	private Command getItemCommandRecommend() {
		if( itemCommandRecommend == null )
			itemCommandRecommend = new Command( "Recommend", Command.ITEM, 2 );
		return itemCommandRecommend;
	}
	
	private MopsiStringItem getStringItemRecommend() {
		if ( stringItemRecommend == null ) {
			stringItemRecommend = new MopsiStringItem(" ", "Recommend", this );
			stringItemRecommend.addCommand( getItemCommandRecommend() );
			stringItemRecommend.setDefaultCommand( getItemCommandRecommend() );
			stringItemRecommend.setItemCommandListener( this );
			stringItemRecommend.setPreferredSize( getWidth(), Font.getFont(
					Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
			stringItemRecommend.setLayout( Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE );

		}
		return stringItemRecommend;
	}
	
	private Command getItemCommandNextBus() 
	{
		if( itemCommandNextBus == null )
			itemCommandNextBus = new Command( "Next Bus", Command.ITEM, 2 );
		return itemCommandNextBus;
	}
	
	private MopsiStringItem getStringItemNextBus() 
	{
		if ( stringItemNextBus == null ) {
			stringItemNextBus = new MopsiStringItem(" ", "Next Bus", this );
			stringItemNextBus.addCommand( getItemCommandNextBus() );
			stringItemNextBus.setDefaultCommand( getItemCommandNextBus() );
			stringItemNextBus.setItemCommandListener( this );
			stringItemNextBus.setPreferredSize( getWidth(), Font.getFont(
					Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
			stringItemNextBus.setLayout( Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE );

		}
		return stringItemNextBus;
	}
	
	private Command getItemCommandMap() 
	{
		if( itemCommandMap == null )
			itemCommandMap = new Command( "Map", Command.ITEM, 2 );
		return itemCommandMap;
	}
	
	private MopsiStringItem getStringItemMap() 
	{
		if ( stringItemMap == null ) {
			stringItemMap = new MopsiStringItem(" ", "Map", this );
			stringItemMap.addCommand( getItemCommandMap() );
			stringItemMap.setDefaultCommand( getItemCommandMap() );
			stringItemMap.setItemCommandListener( this );
			stringItemMap.setPreferredSize( getWidth(), Font.getFont(
					Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
			stringItemMap.setLayout( Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE );

		}
		return stringItemMap;
	}
	
	/**
	 * Get the keyword string
	 */
	public String getKeywordString() 
	{
		
		// Reads through the static instance, which is the same object as this because the
		// constructor is private and only getInstance creates it.
		return instance.textFieldKeywordString.getString();
	}

	/**
	 * Set the TextField
	 */
	public void setKeywordString( String textFieldText ) {
		// Used on activation to show the keyword kept by the search controller.
		instance.textFieldKeywordString.setString( textFieldText );
	}
	
	/**
	 * Handles a command action on the displayable
	 * @param cmd Command
	 * @param displayable Displayable
	 */	
	public void commandAction(Command cmd, Displayable displayable) {
		// Main Menu leaves this form for the main menu list; the form itself stays cached in the
		// singleton.
		if ( cmd == backCommandApp ){
			ScreenFactory.getInstance().switchToDisplayable(
					MainMenuListScreen.getInstance() );
		}
		else if ( cmd == Alert.DISMISS_COMMAND ) {
			// When an alert using this form as its listener is dismissed, this form is made
			// current again.
			Debugger.log( "CitySearchScreen DISMISS_COMMAND" );
			ScreenFactory.getInstance().setCurrentScreen(this);
		}

	}	
		

	/**
	 * Handles a command action on an item
	 * @param cmd Command
	 * @param item Item
	 */
	public void commandAction( Command cmd, Item item )
	{

		// Next Bus needs a usable fix: a NaN latitude or longitude means no coordinates are
		// available.
		if ( cmd == itemCommandNextBus )
		{
			// Location selected
			if( (Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude()) == false)
					&& (Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude()) == false) )
			{
				
				// Unlike Recommend and Search, no result listener is registered here; the bus
				// results screen is passed directly to the request.
				Controller.getInstance().getSearchController().getNextBus(Controller.getInstance().
					getGpsController().getCurrentCoordinates().getLatitude(), 
					Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude(), 
					BusResultsScreen.getInstance());
			}
			else
			{
				// The alert is shown first, and Recent Locations once it is dismissed.
				ScreenFactory.getInstance().switchDisplayable(new Alert("Error",
						"Invalid coordinates", null, AlertType.ERROR), RecentLocationsListScreen.getInstance());
			}
		}
		
		else if ( cmd == itemCommandRecommend )
		{
			// Location selected
			if( (Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude()) == false)
					&& (Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude()) == false) )
			{
				// The results screen is registered as result listener before the request is sent,
				// and passed again as the request's listener.
				Controller.getInstance().getSearchController().setResultListener(ResultsListScreen.getInstance());
				Controller.getInstance().getSearchController().getRecommendation(Controller.getInstance().
					getGpsController().getCurrentCoordinates().getLatitude(), 
					Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude(), 
					ResultsListScreen.getInstance());
			}
			else
			{
				// The alert is shown first, and Recent Locations once it is dismissed.
				ScreenFactory.getInstance().switchDisplayable(new Alert("Error",
						"Invalid coordinates", null, AlertType.ERROR), RecentLocationsListScreen.getInstance());
			}
		}

		else if ( cmd == itemCommandMap )
		{
			// Switching to user-position mode first makes MapScreen.screenActivated take its
			// USER_POSITION branch, which turns the compass off instead of loading a target.
			MapScreen.getInstance().setUserPositionMode();
			ScreenFactory.getInstance().switchToDisplayable(
					MapScreen.getInstance());
		}
		

		else if (cmd == backCommandGPS)
		{
			// Opens the GPS status screen.
			ScreenFactory.getInstance().switchToDisplayable(
					GpsCanvasScreen.getInstance());
		}
		
		else if (cmd == itemCommandKeywords)
		{
			// Reached through the keyword field's default command.
			ScreenFactory.getInstance().switchToDisplayable(
					RecentKeywordsListScreen.getInstance());
		}
		
		else if ( cmd == backCommandSearch )
		{
			// Location selected
			if( (Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude()) == false)
					&& (Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude()) == false) )
			{
				// Before a keyword search the results screen is reset, then registered as
				// listener; the keyword is read from the field when the command fires.
				ResultsListScreen.reset();
				Controller.getInstance().getSearchController().setResultListener(ResultsListScreen.getInstance());

				Controller.getInstance().getSearchController().getResults(getKeywordString(), ResultsListScreen.getInstance());
				
			}
			else
			{
				// The alert is shown first, and Recent Locations once it is dismissed.
				ScreenFactory.getInstance().switchDisplayable(new Alert("Error",
						"Invalid coordinates", null, AlertType.ERROR), RecentLocationsListScreen.getInstance());
			}
		}
		
	}
	
	
	private void sendLocationQuery()
	{
		// Keyword and current coordinates are concatenated straight into the query string.
		String url = "http://mapsearch.example/search/mbSearch.php?keyword="+
			this.getKeywordString() + "&latitude=" + Controller.getInstance().
			getGpsController().getCurrentCoordinates().getLatitude() + "&longitude="
			+ Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude();
		Debugger.log( url );
		try {
			// platformRequest hands the URL to the device; any exception it throws is passed to
			// the exception handler rather than propagated.
			ScreenFactory.getInstance().getMIDlet().platformRequest(url);
		} catch (Exception e) {
			ExceptionHandler.handleException(e,"SendLocationQuery");
		}
	}
	
	/**
	 * Screen specific method for initalizing the screen
	 * after the screen activation
	 */
	public void screenActivated()
	{
		// Each activation overwrites the field with the keyword held by the search controller,
		// replacing any text left from an earlier visit.
		setKeywordString( Controller.getInstance().getSearchController().getKeyword() );
	}
	
	/**
	 * Nothing to release on deactivation; the cached form keeps its items and text.
	 */
	public void screenDeActivated()
	{
		
	}

}
