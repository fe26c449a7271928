/*
 * Keeps a list of named business timers on a phone screen, lets the user start, stop, reset,
 * rename, adjust, reorder, inspect, delete and upload them, and saves them in a record store. The
 * constructor loads the timers through the inner helper, builds every screen, and starts a
 * background thread that refreshes the list rows and saves changes. That thread and commandAction
 * share the timer array, the selected index current and the dirty flag. commandAction moves
 * between the screens and edits the selected timer, setting dirty after changes. The thread writes
 * the timers only while the MIDlet is paused and dirty is set, and destroyApp writes them again on
 * exit.
 */
package nu.valvaren.pets.midlet;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet and single command listener for every screen; commandAction tells the screens apart by
 * comparing the Displayable with each field.
 */
public class mbits 
	extends MIDlet 
	implements CommandListener
{
	/*
	 * data helper for methods relating to data stores
	 */
	TimerHelper timerHelper = new TimerHelper();
	
	/*
	 * display objects
	 */
	private Command exitCommand;     // The exit command
    private Command selectCommand;   // The select command
    private Command backCommand;	 // The back command
    private Command okCommand;        // The ok command
    
	/**
	 * Obtained in the constructor before any screen is shown, and shared by the helper class for
	 * its error screens.
	 */
	Display display;                 // The display for this MIDlet
	/**
	 * Holds one row per timer plus a final "Create New Timer" row, so the row index equals the
	 * index into timer.
	 */
	List timerList = new List("Business Timers", List.IMPLICIT);
	/**
	 * Mirrors the rows of timerList without the create row; the refresh thread rewrites both lists
	 * from the same array.
	 */
	List moveList = new List("Move Timer", List.IMPLICIT);
	
	/**
	 * Filled from context starting at index 2, which gives 11 rows; row 0 is then relabelled Start
	 * or Stop on each selection, so rows 0 to 10 match the switch cases in commandAction.
	 */
	private List actionList = new List("Timer Action", List.IMPLICIT);
	/*
	 * display commands
	 */
	private Command[] timerCommand = new Command[4];
	/*
	 * objects used for timers
	 */
	Timer[] timer;
	/**
	 * Not read or written by any method in the class.
	 */
	private RecordStore[] stores; 
	/**
	 * Indexes 0 and 1 are used only as the Stop/Start label of actionList row 0; the remaining
	 * entries become the action rows in order.
	 */
	private String[] context = {
			"Stop",
			"Start",
			"Display",
			"Reset",
			
			"Rename",
			"Adjust",
			"Incr Multiple",
			"Exact",
			
			"Move",
			"History",
			"Delete",
			"Transmit",
			"About"
			};
	/*
	 *  rename fields 
	 */
	private Form renameForm = new Form("Rename Timer");
	/**
	 * Replaced by a new field holding the timer's current name each time Rename is chosen, so the
	 * form always shows the current name.
	 */
	private TextField newname = new TextField("Enter New Name", "", 10, TextField.ANY);
	/*
	 * exact fields
	 */
	Form exactForm = new Form("Exact Value");
	/**
	 * Kept current while exactForm is visible: the refresh thread rewrites its text every tick.
	 */
	StringItem exact = new StringItem("","");
	/*
	 * multiplier fields
	 */
	private String[] increment = {
			"Second",
			"Minute",
			"Hour",
			"Day"
			};
	/**
	 * Row index 0 to 3 (second, minute, hour, day) is stored in incr and passed as the unit to
	 * dateTimeUtil.
	 */
	private List incrementList = new List("Unit", List.IMPLICIT);

	private String[] adjust = {
			"+ Add",
			"- Subtract"
			};
	/**
	 * Row 0 adds and row 1 subtracts; the index is passed unchanged to Timer.adjust.
	 */
	private List adjustList = new List("Adjustment", List.IMPLICIT);

	private Form incrementAmountForm = new Form("Amount");
	/**
	 * Replaced in commandAction by a field prefilled with the timer's current increment in the
	 * chosen unit.
	 */
	private TextField incrementAmount = 
		new TextField("Enter New Amount", "",3,TextField.NUMERIC);
	/*
	 * extra fields
	 */
	private Form extraForm = new Form("Connection Detail");
	private TextField extraText = new TextField("Server Location", "",50,TextField.ANY);
	private TextField usernameText = new TextField("Username", "",10,TextField.ANY);
	private TextField passwordText = 
		new TextField("Password", "",8,TextField.PASSWORD);
	
	/*
	 * remaining objects
	 */
	
	private Thread update;
	DateTimeUtil dateTimeUtil = new DateTimeUtil();
	/**
	 * Server URL read from the application descriptor; a stored value from record 3 replaces it
	 * when loadtimers runs.
	 */
	private String extra = this.getAppProperty("valvaren-pets-server");
	/**
	 * Defaults used until loadtimers reads records 4 and 5 or the user confirms the connection
	 * form.
	 */
	private String username = "demo_user";
	private String password = "password";
	private Form progressForm = new Form("In Progress");
	private Gauge gauge = new Gauge("", false, 15, 0);
	/**
	 * Blank form carrying the ticker; it is shown only while the constructor loads the record
	 * store.
	 */
	private Form form = new Form("");
	private Form maxTimerForm = new Form("Max Timer Warning");
	private StringItem maxTimerString = new StringItem("Do You Really Need This Many Timers?? I Suggest You Take a Holiday Instead =)",null);
	private Ticker ticker = new Ticker( "Mobile Business Internet Timer Service" );
	private Form historyForm = new Form("Timer History");
	private Ticker historyTicker = new Ticker("Hello MBITS");
	private StringItem historyString = new StringItem("",null);
	private Form confirmDeleteForm = new Form("Confirm Delete");
	private StringItem confirmDeleteString = new StringItem("",null);
	Form generalErrorForm = new Form("General Error");
	StringItem generalErrorString = new StringItem("",null);
	private Form aboutForm = new Form("Timecircle MBITS");
	private StringItem aboutString = new StringItem("",null);
	/*
	 * display booleans
	 */
	boolean paused;
	/**
	 * Ends the refresh loop; set only in destroyApp.
	 */
	boolean destroyed;
	/*
	 * operational fields
	 */
	private int timercount;
	/**
	 * Index of the timer chosen on timerList; every action, the rename, adjust and delete screens
	 * and the move tick act on timer[current].
	 */
	int current;
	/**
	 * Set by any edit; the refresh thread saves and clears it only while paused, so edits stay in
	 * memory until the MIDlet is paused or destroyed.
	 */
	boolean dirty = false;
	/*
	 * configuration fields
	 */
	private String dateformat = 
		this.getAppProperty("valvaren-pets-dateformat");
	
	

	
	/**
	 * Create the menu items
	 */
	public mbits() {
		// Builds the screens in order: commands, the error form, the refresh thread, then the
		// loaded timers and the remaining forms. The thread is started last, after timer has been
		// filled and every list exists.
		display = Display.getDisplay(this);
		//Command constructor Command(java.lang.String label, int commandType, int priority)
		selectCommand = new Command("SELECT", Command.OK, 1);
    	exitCommand = new Command("EXIT", Command.EXIT, 1);
    	backCommand = new Command("BACK", Command.BACK, 1);
    	okCommand = new Command("OK", Command.OK, 1);
    	/*
    	 * general error Form format
    	 */
    	generalErrorForm.setCommandListener(this);
		generalErrorForm.append(generalErrorString);
		generalErrorForm.addCommand(backCommand);
		/*
		 * display refresh and save thread
		 */
		update = new Thread(){
	    	// Loops until destroyApp sets destroyed, refreshing whichever screen is visible and
	    	// saving when paused; each ending error is reported on the error form with code 3 or
	    	// 4.
	    	public void run() {
	    		try{
	    		while(!destroyed){
	    			// Rewrites each row from the live timer value so running timers appear to
	    			// tick; rows are only touched while the list is on screen.
	    			if(timerList.isShown()){
	    				for(int i=0;i < timer.length;i++){
	    					if(timer[i] != null){	    					
	    						timerList.set(i,dateTimeUtil.formatValue(timer[i].getValue())+" "+timer[i].getName(),null);
	    					}
	    				}
	    			}
    				// Saving happens only when both flags are set, so a paused MIDlet with no
    				// edits writes nothing.
    				if(paused && dirty){
	    				try{
	    					timerHelper.storetimers(timer);
	    				}catch(Exception e){
	    					// The numbered error codes differ per handler so the error screen
	    					// shows which step failed.
	    					generalErrorString.setLabel("Errorcode: \n error 1\nReason: \n"+e.getClass().getName());
	    	     	        display.setCurrent(generalErrorForm);
	    				    try{
	    				    // On a failed save the store is closed, deleted and recreated, and the
	    				    // timers are written into the empty store where addRecord creates
	    				    // records 1 to 5 again in order.
	    				    timerHelper.close();
	    				    RecordStore.deleteRecordStore("VALVAREN_PETS");
	    				    timerHelper.open();
	    				    timerHelper.storetimers(timer);
	    				    // Clears paused, so this loop drops back to the 500 ms refresh rate.
	    				    startApp();
	    				    }catch(Exception f){
	    				    	generalErrorString.setLabel("Errorcode: \n error 2\nReason: \n"+f.getClass().getName());
								display.setCurrent(generalErrorForm);
	    				    }
	    				}
	    				// Cleared even when the save failed, so the same edits are not retried on
	    				// the next tick.
	    				dirty = false;
	    			}
	    			else if(exactForm.isShown()){
	    					// Only reached when not both paused and dirty; refreshes the exact
	    					// value of the selected timer while its form is visible.
	    					exact.setText( 
		    						dateTimeUtil.formatValue(
		    								timer[current].getExactValue()));
	    				}
	    				else if(moveList.isShown()){
	    					// While the move list is visible, each tick refreshes its rows, takes
	    					// timer[current] out of the array by shifting later entries left, and
	    					// inserts it at the selected row by shifting entries right. Any
	    					// exception ends that tick's move quietly.
	    					try{
		    					for(int i=0;i < timer.length;i++){
		        					if(timer[i] != null){
		        						moveList.set(i,dateTimeUtil.formatValue(timer[i].getValue())+" "+timer[i].getName(),null);
		        						}
		        					}
		    					int cur = current;
		        				Timer temp =  timer[cur];
	        				if (cur > 0) {
	    		        		System.arraycopy(timer,0,timer,0,cur-1);
	    		        		}
	    		    			System.arraycopy(timer,cur+1,timer,cur,(timer.length-cur-1));
	    		    			timer[timer.length-1] = null;
	    		    			int at = moveList.getSelectedIndex();
		    		        	if (at > 0) {
		    		        		System.arraycopy(timer,0,timer,0,at-1);
		    		        		}
		    		        System.arraycopy(timer,at,timer,at+1,(timer.length-at-1));
		    				timer[at] = temp;
		    		        	// current follows the moved timer, so the next tick starts from
		    		        	// the new position and does not move it again.
		    		        	current = at;
	    					}
	    	        			catch(Exception e){}
	    					}
	        		try{
	        			// Polls every 3000 ms while paused and every 500 ms while active, which
	        			// sets how often rows and exact values refresh.
	        			if(paused){
	        			Thread.currentThread().yield();
		        		Thread.currentThread().sleep(3000);
	        		}else{
	        			Thread.currentThread().yield();
		        		Thread.currentThread().sleep(500);
	        		}
	        		}catch(Exception g){
	        		}
	        	}
	    		}catch(Error k){
	    			generalErrorString.setLabel("Errorcode: \n error 3\nReason: \n"+k.getClass().getName());
    		        display.setCurrent(generalErrorForm);
    		}catch(Exception l){
    			generalErrorString.setLabel("Errorcode: \n error 4\nReason: \n"+l.getClass().getName());
		        display.setCurrent(generalErrorForm);
			}
		}
	};
	/*
	 * Initialize the form data
	 */
	try{
	// Default of six timers when the store holds no count; loadtimers replaces timercount with the
	// stored value when record 1 exists.
	timercount = 6;
		timer = new Timer[timercount];
		paused = false;
		destroyed = false;
		// The ticker form stays on screen while the store is opened and read, until timerList
		// replaces it.
		form.setTicker( ticker );
		display.setCurrent(form);
		//open the record store
		timerHelper.open();
		// Replaces the six-slot array with the loaded one; on a fresh store the returned slots are
		// all null and are filled below.
		timer = timerHelper.loadtimers();	
		
		/*
		 * action commands
		 */
		for(int i=2; i<context.length;i++){
		actionList.append(context[i],null);
		}
		/*
		 * timer list commands
		 */
		for(int i=0;i < timer.length;i++){
			// Stored timers are listed as they are; empty slots get a stopped timer at zero.
			if(timer[i] != null){	
				timerList.append(dateTimeUtil.formatValue(timer[i].getValue())+" "+timer[i].getName(),null);
				moveList.append(dateTimeUtil.formatValue(timer[i].getValue())+" "+timer[i].getName(),null);
				
					
				                }
    				else{
    					timer[i] = new Timer(0,false);
    					// Default names come from the slot index: 0 gives "A", 5 gives "F".
    					timer[i].setName(""+(char)(i + 65));
    			        timerList.append(dateTimeUtil.formatValue(timer[i].getValue())+" "+timer[i].getName(),null);
    			        moveList.append(dateTimeUtil.formatValue(timer[i].getValue())+" "+timer[i].getName(),null);
    			
    		            									}
			}
		// The create row is always last, which is how commandAction recognises it: selected index
		// equals size minus one.
		timerList.append("Create New Timer",null);
		/*
		 * main timer form
		 */
		timerList.addCommand(selectCommand);
		timerList.addCommand(exitCommand);
    	timerList.setCommandListener(this);
    	/*
		 * Action List
		 */
		actionList.addCommand(backCommand);
    	actionList.addCommand(selectCommand);
		actionList.setCommandListener(this);
		/*
		 *  renameform format
		 */
		renameForm.append(newname);
		renameForm.addCommand(okCommand);
        renameForm.setCommandListener(this);
		/*
		 *  adjust format
		 */
		adjustList.addCommand(backCommand);
		adjustList.addCommand(selectCommand);
        adjustList.setCommandListener(this);
        for(int i=0;i<adjust.length;i++){
			adjustList.append(adjust[i],null);
		}
        /*
		 *  unit format
		 */
		incrementList.addCommand(backCommand);
		incrementList.addCommand(selectCommand);
        incrementList.setCommandListener(this);
        for(int i=0;i<increment.length;i++){
			incrementList.append(increment[i],null);
		}
		/*
		 * amount format
		 */
        incrementAmountForm.append(incrementAmount);
        incrementAmountForm.addCommand(backCommand);
        incrementAmountForm.addCommand(okCommand);
        incrementAmountForm.setCommandListener(this);
		/*
		 * Exact Form format
		 */
        exactForm.addCommand(backCommand);
        exactForm.append(exact);
        exactForm.setCommandListener(this);
		/*
		 * ExtraURL fields format
		 */
        extraForm.setCommandListener(this);
        extraForm.append(usernameText);
        extraForm.append(passwordText);
        
        extraForm.append(extraText);
        extraForm.addCommand(backCommand);
        extraForm.addCommand(okCommand);
        /*
		 * moveList form format
		 */
        moveList.addCommand(backCommand);
        moveList.setCommandListener(this);
        /*
		 * historyForm format
		 */
        historyForm.setCommandListener(this);
        historyForm.setTicker( historyTicker );
        historyForm.append(historyString);
        historyForm.addCommand(backCommand);
        /*
		 * MaxTimer Form format
		 */
        maxTimerForm.setCommandListener(this);
        maxTimerForm.append(maxTimerString);
        maxTimerForm.addCommand(backCommand);
        /*
		 * confirmDeleteForm format
		 */
        confirmDeleteForm.setCommandListener(this);
        confirmDeleteForm.append(confirmDeleteString);
        confirmDeleteForm.addCommand(backCommand);
        confirmDeleteForm.addCommand(okCommand);
        /*
		 * progress form
		 */
        progressForm.append(gauge);
        /*
		 * about form
		 */
        aboutForm.setCommandListener(this);
        aboutForm.append(aboutString);
        aboutForm.addCommand(backCommand);
        //allow the display to run and start timers
		display.setCurrent(timerList);
	// Started only after every screen and every timer exists, because the thread reads
	// timer.length and the lists on its first tick.
	update.start();
	}
	catch(Error m){
		// Errors keep the loaded data by trying to save it once more before showing the error.
		generalErrorString.setLabel("Errorcode: \n error 5\nReason: \n"+m.getClass().getName());
        display.setCurrent(generalErrorForm);
        try{timerHelper.storetimers(timer);}
        catch(Exception o){}
	}
	catch(Exception n)
	{
		// Other exceptions append to the existing label, then delete the record store so the next
		// launch starts with defaults.
		generalErrorString.setLabel(generalErrorString.getLabel()+"\n"+"Errorcode: \n error 6\nReason: \n"+n.getClass().getName());
        display.setCurrent(generalErrorForm);
	    try{
	    timerHelper.close();
	    RecordStore.deleteRecordStore("VALVAREN_PETS");
	    }catch(Exception p){
	    	generalErrorString.setLabel(generalErrorString.getLabel()+"\n"+"Errorcode: \n error 7\nReason: \n"+p.getClass().getName());
			display.setCurrent(generalErrorForm);
	    }
	}
    }

	

	/**
	 * Only clears paused; the refresh thread reacts on its next tick.
	 */
	public void startApp() {
        paused = false ;
}

	/**
	 * Setting paused makes the refresh thread save pending edits and slow to a 3000 ms poll.
	 */
	public void pauseApp() {
        paused = true;
        notifyPaused();
}

	/**
	 * Saves the timers before anything else so the last edits are written even when shutdown is
	 * refused. A conditional request throws before destroyed is set, so the thread keeps running;
	 * an unconditional one closes the store, stops the loop and notifies the platform.
	 */
	public void destroyApp(boolean unconditional)
       throws MIDletStateChangeException {
	//Null the thread and try to close all the stuff
	/*
	 *	special operation needed in here
	 * to try to write all data to the file before closing the thread
	 */
		try{timerHelper.storetimers(timer);}
        catch(Exception o){
        	generalErrorString.setLabel("Errorcode: \n error 8\nReason: \n"+o.getClass().getName());
	        display.setCurrent(generalErrorForm);
        }
	if (!unconditional) {
	        throw new MIDletStateChangeException("Pets Doing Stuff");
	}else{
		/*
		 * properly close the file
		 */
		timerHelper.close();
			}
	destroyed = true;
        update = null;
        notifyDestroyed();
        
	}

    int incr = 0;
    int adj = 0;
    int in = -1;
    
    /**
     * Dispatches on the screen that raised the command, then on the command. Actions edit
     * timer[current] and set dirty; an Error is reported as code 3 with one save attempt, and
     * other exceptions as code 4.
     */
    public void commandAction(Command c, Displayable s) {
    	try{
    	if (s == timerList) {    // Process select commands
	        if (c == exitCommand) {    // Exit command
	        	try{
                    destroyApp(true);
	        	}catch(Exception n){}
	        }
	        if (c == selectCommand) {
		       if(timerList.getSelectedIndex() == (timerList.size()-1)){
		    	   // Creation stops once 26 timers exist; the last allowed one goes from 25 to 26
		    	   // and is named "Z", since index 25 plus 65 is 'Z'.
		    	   if(timercount > 25 ){
		    		   display.setCurrent(maxTimerForm);
		    		   }
		    		   else{
		    			   	timercount++;
		    			   	// Grows the array by one, copying the old entries, then appends the
		    			   	// new timer at the end.
		    			   	Timer[] oldTimer = timer;
		    		        timer = new Timer[timercount];
		    		        System.arraycopy(oldTimer,0,timer,0,oldTimer.length);
				            timer[timercount - 1] = new Timer(0,false);
				            timer[timercount - 1].setName(""+(char)((timercount-1) + 65));
				            moveList.append(dateTimeUtil.formatValue(timer[timercount - 1].getValue())+" "+timer[timercount - 1].getName(),null);
		    				// A fresh create row is appended; the previous create row now sits at
		    				// the new timer's index and the refresh thread rewrites it with the
		    				// timer text on its next tick.
		    				timerList.append("Create New Timer",null);
		    				dirty = true;
		    		        }

		    }
		    else{
		    			// Any other row selects that timer; row 0 of the action list is relabelled
		    			// so it shows Stop for a running timer and Start for a stopped one.
		    			current = timerList.getSelectedIndex();
		    			display.setCurrent(actionList);
		    			if(timer[current].isTiming()){
		    				actionList.delete(0);
		    				actionList.insert(0,context[0],null);
		    			}else{
		    				actionList.delete(0);
		    				actionList.insert(0,context[1],null);
		    			}
		    }
	        }
	        }
    	else if (s == actionList) {
    		if (c == backCommand) {
	        	timerList.setSelectedIndex(current,true);
			    display.setCurrent(timerList);
			}else if (c == selectCommand) {
				// Cases follow actionList rows: 0 Start/Stop, 1 Reset, 2 Rename, 3 Adjust, 4 Incr
				// Multiple, 5 Exact, 6 Move, 7 History, 8 Delete, 9 Transmit, 10 About.
				switch(actionList.getSelectedIndex()){
				/*
				 * Start or stop timer
				 */
				case 0:
					/*
					 * stop timer
					 */
					if(timer[current].isTiming()){
			    					timer[current].stop();
			    					actionList.delete(0);
				    				actionList.insert(0,context[0],null);
			    				}else{
			    				/*
			    				 * start timer
			    				 */
			    					timer[current].start();
			    					actionList.delete(0);
				    				actionList.insert(0,context[1],null);
				    			}
					display.setCurrent(timerList);
			        timerList.setSelectedIndex(current,true);
			        dirty = true;
			        break;
				/*
				 * Reset Timer
				 */
				case 1:
					// Stays on the action list; the new value appears when timerList is shown
					// again and refreshed.
					timer[current].reset();
					dirty = true;
					break;
				/*
				 * Edit Text Name
				 */
				case 2:
					newname = new TextField("Enter New Name", timer[current].getName(), 8, TextField.ANY);
			    	renameForm.set(0,newname);
			    	display.setCurrent(renameForm);
			    	dirty = true;
			    	break;
				/*
				 * Adjust Form
				 */
				case 3:
					display.setCurrent(adjustList);
					break;
				/*
				 * Increment By Stuff
				 */
				case 4:
					in = 1;
					// in = 1 marks the amount form as setting the increment; Adjust sets it to 0
					// instead.
					display.setCurrent(incrementList);
			    	break;
				/*
				 * Exact Value Display
				 */
				case 5:
					// Filled once here; afterwards the refresh thread keeps the text current while
					// the form is shown.
					exact.setLabel(timer[current].getName()+"\n");
					exact.setText(dateTimeUtil.formatValue(timer[current].getExactValue()));
					display.setCurrent(exactForm);
			    	break;
				/*
				 * move timer
				 */
				case 6:
					// The move itself is done by the refresh thread while this list is visible, so
					// dirty is set here.
					display.setCurrent(moveList);
		        	moveList.setSelectedIndex(current,true);
		        	dirty = true;
		        	break;
				/*
				 * history form
				 */
				case 7:
					display.setCurrent(historyForm);
					StringBuffer message = new StringBuffer();
					Calendar cal = Calendar.getInstance();
					// Each history entry is read as a millisecond timestamp string and formatted
					// on its own line.
					Enumeration historyenum = timer[current].getHistory();
					// Entries alternate their prefix, the first getting '+' and the next '_', and
					// so on.
					boolean state = true;
					while (historyenum.hasMoreElements()) {
						cal.setTime(new Date(Long.parseLong((String)historyenum.nextElement())));
						if(state==true){message.append('+');state = false;}
							else{message.append('_');state = true;}
						// The "US" date format property puts month before day; any other value, or
						// none, puts day first. MONTH is zero based, hence the +1.
						if("US".equals(dateformat)){message.append(cal.get(Calendar.MONTH) + 1);}
						else{message.append(cal.get(Calendar.DAY_OF_MONTH));}
						message.append('/');
						if("US".equals(dateformat)){message.append(cal.get(Calendar.DAY_OF_MONTH));}
						else{message.append(cal.get(Calendar.MONTH) + 1);}
						message.append('/');
						message.append(cal.get(Calendar.YEAR));
						message.append(' ');
						// Hour and minute are appended without zero padding, so 9:05 shows as
						// "9:5".
						message.append(cal.get(Calendar.HOUR_OF_DAY));
						message.append(':');
						message.append(cal.get(Calendar.MINUTE));
						message.append(' ');
						message.append('\n');
					}
					historyTicker.setString(message.toString());
					historyString.setLabel(message.toString());
					
			    	break;
				/*
				 * Delete
				 */
				case 8:
					// Only asks for confirmation; the deletion runs when OK is pressed on
					// confirmDeleteForm.
					confirmDeleteString.setLabel("Really Delete Timer:"+timer[current].getName()+" ?");
							display.setCurrent(confirmDeleteForm);
			    	break;
				/*
				 * Transmit
				 */
				case 9:
					// Prefills the connection form with the values currently in memory, which may
					// be the ones read from records 3 to 5.
					usernameText.setString(username);
					passwordText.setString(password);
					extraText.setString(extra);
			    	display.setCurrent(extraForm);
			    	break;
				/*
				 * about
				 */
				case 10:
					// Memory Use is the record store size in kilobytes by integer division; if
					// getSize fails it returns -1, and -1/1024 shows as 0.
					aboutString.setLabel("Version:\n"+this.getAppProperty("MIDlet-Version")+"\nMemory Use:\n"+(timerHelper.getSize()/1024)+"kb\nMemory Free:\n"+(Runtime.getRuntime().freeMemory()/1024)+"kb\nProgram Size:\n"+15+"kb");
			    	display.setCurrent(aboutForm);
			    	break;
				default:
				}
			}
    	}else if (s == renameForm) {
    		if (c == okCommand) {
    	    	// '#' ends each timer in the stored record, so it and '.' are replaced with ','
    	    	// before the name is stored.
    	    	timer[current].setName(newname.getString().replace('.', ',').replace('#', ','));
    			display.setCurrent(timerList);
    			timerList.setSelectedIndex(current,true);
    			dirty = true;
    		}
    		else if(c == backCommand){
				display.setCurrent(actionList);
			}
    	}
    	else if(s == adjustList){
    		if(c == selectCommand){
    		in = 0;
    		// Stores add or subtract and sets in = 0, so after the unit is picked the amount form
    		// adjusts the timer instead of setting its increment.
    		adj = adjustList.getSelectedIndex();
    		display.setCurrent(incrementList);
    		}
    		else if(c == backCommand){
				display.setCurrent(actionList);
			    }
    	}
    	else if (s == incrementList) {
    		if(c == selectCommand){
    		// Prefills the amount with the timer's increment expressed in the chosen unit by
    		// dateTimeUtil.getNumber.
    		incr = incrementList.getSelectedIndex();
    		incrementAmount = new TextField("Enter New Amount", 
    				Long.toString(dateTimeUtil.getNumber(incr,
    				timer[current].getIncrement())), 8, TextField.NUMERIC);
    		incrementAmountForm.set(0,incrementAmount);
    		display.setCurrent(incrementAmountForm);
    		dirty = true;
    		}
    		else if(c == backCommand){
				display.setCurrent(actionList);
			    }
    	}
    	else if (s == incrementAmountForm) {
    		if (c == okCommand) {
    		    // The amount and unit index go through dateTimeUtil.getTime; in = 1 sets the
    		    // increment, in = 0 applies add or subtract, and -1 changes nothing. A non-numeric
    		    // or empty amount makes parseLong throw, reported as code 4.
    		    if(in == 1){
    		    	timer[current].setIncrement(
        					dateTimeUtil.getTime(incr,
        					Long.parseLong(incrementAmount.getString())));
    		    }else if(in == 0){
    		    	timer[current].adjust(adj,
        					dateTimeUtil.getTime(incr,
        			Long.parseLong(incrementAmount.getString())));
    		    }
    		    dirty = true;
				display.setCurrent(actionList);
    		}
    		else if(c == backCommand){
				display.setCurrent(incrementList);
			    }
    	}
    	else if(s == exactForm){
    		if(c == backCommand){
				display.setCurrent(actionList);
			    }
    	}
    	else if (s == historyForm) {
    		if (c == backCommand) {
			    display.setCurrent(actionList);
			}
    	}
    	else if (s == moveList) {
    		if (c == backCommand) {
			    display.setCurrent(actionList);
			}
    	}
    	else if(s == extraForm){
    		if (c == okCommand) {
			    // The entered values replace the in-memory connection settings before upload, and
			    // storetimers later writes them to records 3 to 5.
			    extra = extraText.getString();
			    username = usernameText.getString();
			    password = passwordText.getString();
			    timerHelper.uploadTimers(timer);
			}
				else if(c == backCommand){
					display.setCurrent(actionList);
				}
    	}
    	else if(s == maxTimerForm){
    		if (c == backCommand) {
			    display.setCurrent(timerList);
    		}
    	}
    	else if(s == confirmDeleteForm){
    		if (c == backCommand) {
			    display.setCurrent(timerList);
    	    }
			else if(c == okCommand){
		        // Shrinks the array by one: entries before current are copied as they are and
		        // entries after it shift left one place.
		        timercount--;
		        
		        Timer[] oldTimer = timer;
		        timer = new Timer[timercount];
		        if (current > 0) {
		        		System.arraycopy(oldTimer,0,timer,0,current);
		        		}
		        System.arraycopy(oldTimer,current+1,timer,current,(timer.length-current));
	        	// Both lists drop the same row, keeping list rows aligned with array indexes.
	        	timerList.delete(current);
	        	moveList.delete(current);
	        	display.setCurrent(timerList);
	        	dirty = true;
			}
    	}
    	else if(s == generalErrorForm){
    		if (c == backCommand) {
			    display.setCurrent(timerList);
    		}
    	}
    	else if(s == aboutForm){
    		if (c == backCommand) {
			    display.setCurrent(timerList);
    		}
    	}
    	}
    	catch(Error k){
			generalErrorString.setLabel("Errorcode: \n error 3\nReason: \n"+k.getClass().getName());
        display.setCurrent(generalErrorForm);
        try{timerHelper.storetimers(timer);}
        catch(Exception o){}
	}
	catch(Exception l)
	{
		generalErrorString.setLabel("Errorcode: \n error 4\nReason: \n"+l.getClass().getName());
        display.setCurrent(generalErrorForm);
	}
	
	}

	
	/**
	 * Reads and writes the timers and connection settings in the record store
	 */
	public class TimerHelper{
		/**
		 * Opened by open() and shared by every method here; its records are 1 count, 2 timers, 3
		 * server URL, 4 username, 5 password.
		 */
		private RecordStore store = null;

		/**
		 * Creates the store when it does not exist; a failure is shown as code 9 and leaves store
		 * unchanged.
		 */
		public void open() {
			try {
	            store = RecordStore.openRecordStore("VALVAREN_PETS",
	                                                true);
	 
	        } catch(Exception e) {
	        	generalErrorString.setLabel("Errorcode: \n error 9\nReason: \n"+e.getClass().getName());
	     	        display.setCurrent(generalErrorForm);
	     	        }
		}

		public void close() {
	        try{
	            store.closeRecordStore();
	        } catch(Exception e) {
	        	generalErrorString.setLabel("Errorcode: \n error 10\nReason: \n"+e.getClass().getName());
     	        display.setCurrent(generalErrorForm);
	        }
		}

		/**
		 * Writes all five records. The timers are concatenated with their string forms into record
		 * 2, and timercount goes to record 1. Each setRecord that fails with
		 * InvalidRecordIDException falls back to addRecord, which on an empty store creates ids 1
		 * to 5 in the same order.
		 */
		public void storetimers(Timer[] timer) throws Exception{
			StringBuffer string = new StringBuffer();
			for(int i=0;i<timer.length;i++){
				string.append(timer[i]);
			}
			String count = new Integer(timercount).toString();
			//Timer count insert 
			try{store.setRecord(1,count.getBytes(),0,count.length());}
			catch(InvalidRecordIDException irie){
				//record was not saved so create the record
				store.addRecord(count.getBytes(),0,count.length());
			}
			//Timer insert 
			byte[] timerBytes = string.toString().getBytes();
			try{store.setRecord(2,timerBytes,0,timerBytes.length);}
			catch(InvalidRecordIDException irie){
				//record was not saved so create the record
				store.addRecord(timerBytes,0,timerBytes.length);
			}
			/*
			 * url insert
			 */
			try{store.setRecord(3,extra.getBytes(),0,extra.getBytes().length);}
			catch(InvalidRecordIDException irie){
				//record was not saved so create the record
				store.addRecord(extra.getBytes(),0,extra.getBytes().length);
			}
			/*
			 * username insert
			 */
			try{store.setRecord(4,username.getBytes(),0,username.getBytes().length);}
			catch(InvalidRecordIDException irie){
				//record was not saved so create the record
				store.addRecord(username.getBytes(),0,username.getBytes().length);
			}
			/*
			 * password insert
			 */
			try{store.setRecord(5,password.getBytes(),0,password.getBytes().length);}
			catch(InvalidRecordIDException irie){
				//record was not saved so create the record
				store.addRecord(password.getBytes(),0,password.getBytes().length);
			}
		}

		public int getSize() {
			try{
		    return store.getSize();
			} catch(Exception e) {
			}
			return -1;
		}

		/**
		 * Returns an array sized by record 1, or a six-slot array of nulls when record 1 is
		 * missing or not a number. When record 2 is missing, an empty array of the stored size is
		 * returned and the constructor fills it with defaults. Also reloads the server URL,
		 * username and password when records 3 to 5 exist.
		 */
		public Timer[] loadtimers() throws Exception{
			Timer[] timers = new Timer[timercount];
			String count = "";
			//Timer count read 
			try{
				// Also sets the outer timercount, so later saves and growth use the stored count.
				count = new String(store.getRecord(1));
				timercount = Integer.parseInt(count);
				timers = new Timer[timercount];
				}
			catch(Exception irie){
				//record was not saved yet
				return timers;
			}
			String s = null;
			//Timer read 
			try{
				s = new String(store.getRecord(2));
				}
			catch(InvalidRecordIDException irie){
				return timers;
			}
			if((store == null) | (s == null))throw new Exception();
			// each timer is stored between a '*' and the following '#'
			int pos = 0;
			int startPos = 0;
			// Each timer's text runs from after a '*' to the next '#'. For "*a#*b#" the first pass
			// gives startPos 1, pos 2 and "a", and the second gives startPos 4, pos 5 and "b".
			for(int i = 0;i < timers.length;i++ )
			{
				startPos = s.indexOf('*',pos) + 1;
				pos = s.indexOf('#',pos+1);
				timers[i] = new Timer(0,false);
				// A fresh Timer is built only to call parseString, whose returned timer is kept.
				timers[i] = timers[i].parseString(s.substring(startPos, pos));
			}
			/*
			 * extra loading
			 */
			try{
				// Missing settings records are ignored, so the values already in the fields stay.
				extra = new String(store.getRecord(3));
				}
			catch(InvalidRecordIDException irie){
			}
			try{
				username = new String(store.getRecord(4));
				}
			catch(InvalidRecordIDException irie){
			}
			try{
				password = new String(store.getRecord(5));
				}
			catch(InvalidRecordIDException irie){
			}
			return timers;
		}
		
		/**
		 * Posts the settings and all timers to the server URL plus "?midlet=PETS". The body is
		 * username, '$', password, '%', the timer count, '&', then every timer's string form. A
		 * response other than HTTP 200, or any I/O error, shows code 11; success returns to the
		 * action list.
		 */
		public void uploadTimers(Timer[] timer) {
			StringBuffer string = new StringBuffer();
			/*
			 * append user stuff here
			 */
			string.append(username);
			string.append('$');
			string.append(password);
			string.append('%');
			string.append(timercount);
			string.append('&');
			for(int i=0;i<timer.length;i++){
				string.append(timer[i]);
			}
			StringBuffer url = new StringBuffer();
			url.append(extra);
			url.append("?midlet=PETS");
			HttpConnection connection;
			OutputStream out;
			try{
				connection = (HttpConnection)Connector.open(url.toString()); 
				connection.setRequestMethod(HttpConnection.POST);
				out = connection.openOutputStream();
				out.write(string.toString().getBytes());
				out.flush();
				// The response code is read after the body has been written and flushed.
				if(connection.getResponseCode() != HttpConnection.HTTP_OK) throw new Exception();
				connection.close();
				display.setCurrent(actionList);
			} catch(Exception e) {
				generalErrorString.setLabel("Errorcode: \n error 11\nReason: \n"+e.getClass().getName());
     	        display.setCurrent(generalErrorForm);
	        }
		}
	}
}
