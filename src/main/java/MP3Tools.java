/*
 * Drives a MIDP file-browser interface for MP3 files on the device. It shows a List of roots or
 * directory entries, and from it the user can play a track and mark it for cutting, edit its ID3
 * tags, rename, delete, move or inspect it, or queue files for joining. startApp loads four
 * settings records and refreshList builds songList for currentPath. Every screen routes its
 * commands back to commandAction, which matches each command by identity in a row of independent
 * if blocks. File, tag, cutting and joining work goes to FileInfo, Mp3Info, TagEditor, CbrCutter,
 * VbrCutter and Joiner, with a ProgressScreen shown in front, and writeSettings saves the shared
 * setting fields in the same record order that startApp reads them back.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MP3Tools extends MIDlet implements CommandListener
{
	/**
	 * Static so the static helpers showAlert and editList can switch screens; it is set once in
	 * the constructor from Display.getDisplay(this).
	 */
	public static Display display;
	/**
	 * Saved by pauseApp. startApp treats null as a first start and loads settings; otherwise it
	 * only shows this screen again.
	 */
	private Displayable previousDisplayable;
	/**
	 * Rebuilt from scratch by each refreshList call, so a reference to an older instance no longer
	 * matches the list on screen. It is static so editList can change it.
	 */
	public static List songList;
	/**
	 * The join list's entries are held only here; writeSettings stores bookmarkPath but not these
	 * entries.
	 */
	private List fileOptionsList, joinList = new List("Danh sa\u0301ch n\u00f4\u0301i nha\u0323c", List.IMPLICIT), mainMenuList;
	private TextBox searchBox;
	private Form form;
	public static Alert alert;
	private TextBox renameBox;	
	private ChoiceGroup vbrChoice;
	/**
	 * Set when a file is selected for playback and cleared by closeCutterCommand. showBitrateForm
	 * reads its marks and falls back to 0 when it is null.
	 */
	private CutterScreen cutter;
	private VbrCutter vbrCutter;
	private CbrCutter cbrCutter;
	private TagEditor tagEditor;
	private Joiner joiner;
	/**
	 * Replaced for each cut, tag write or join; the back command added to it tells commandAction
	 * which worker to stop.
	 */
	public static ProgressScreen progressScreen;
		
	/**
	 * Several commands share the label "Ok" or "Quay lại" and are told apart only by object identity
	 * in commandAction.
	 */
	private Command exitCommand = new Command("Thoa\u0301t", Command.SCREEN, 2);
	private Command mainMenuCommand = new Command("Danh m\u1ee5c chi\u0301nh", Command.SCREEN, 2);
	private Command okMainMenuCommand = new Command("Ok", Command.SCREEN, 2);
	private Command okSearchCommand = new Command("Ok", Command.SCREEN, 2);
	private Command upCommand = new Command("Quay la\u0323i", Command.BACK, 1);
	private Command backCommand = new Command("Quay la\u0323i", Command.BACK, 1);
	private Command closeCutterCommand = new Command("Quay la\u0323i", Command.BACK, 1);
	private Command cutMp3Command = new Command("C\u0103\u0301t Mp3", Command.SCREEN, 2);
	private Command confirmCutCommand = new Command("C\u0103\u0301t Mp3", Command.SCREEN, 2);
	private Command cutCommand = new Command("C\u0103\u0301t", Command.SCREEN, 2);
	/**
	 * The progress back commands are separate objects so each stops only its own worker, even
	 * though they share a label.
	 */
	private Command backVbrProgressCommand = new Command("Quay la\u0323i", Command.SCREEN, 1);
	private Command backCbrProgressCommand = new Command("Quay la\u0323i", Command.SCREEN, 1);
	private Command chooseFileCommand = new Command("Tu\u0300y cho\u0323n file", Command.SCREEN, 2);
	private Command okFileCommand = new Command("Ok", Command.SCREEN, 2);
	private Command okRenameCommand = new Command("Ok", Command.SCREEN, 2);
	private Command deleteCommand = new Command("Xo\u0301a", Command.SCREEN, 2);
	private Command cancelCommand = new Command("Hu\u0309y", Command.SCREEN, 2);
	private Command saveTagInfoCommand = new Command("S\u01b0\u0309a th\u00f4ng tin ba\u0300i ha\u0301t", Command.SCREEN, 2);
	private Command okTagCommand = new Command("Ok", Command.SCREEN, 2);
	private Command removeId3v1Command = new Command("Xo\u0301a ID3v1 tag", Command.SCREEN, 2);
	private Command removeId3v2Command = new Command("Xo\u0301a ID3v2 tag", Command.SCREEN, 2);
	private Command id3v1ToId3v2Command = new Command("ID3v1 -> ID3v2", Command.SCREEN, 2);
	private Command id3v2ToId3v1Command = new Command("ID3v2 -> ID3v1", Command.SCREEN, 2);
	private Command backTagProgressCommand = new Command("Quay la\u0323i", Command.SCREEN, 1);
	private Command settingsCommand = new Command("Ca\u0300i \u0111\u0103\u0323t", Command.SCREEN, 2);
	private Command okSettingsCommand = new Command("Ok", Command.SCREEN, 2);
	private Command aboutCommand = new Command("Ph\u00e2\u0300n m\u00ea\u0300m", Command.SCREEN, 2);
	private Command joinListCommand = new Command("Danh sa\u0301ch n\u00f4\u0301i nha\u0323c", Command.SCREEN, 2);
	private Command addToJoinListCommand = new Command("Th\u00eam va\u0300o danh sa\u0301ch n\u00f4\u0301i", Command.SCREEN, 2);
	private Command deleteJoinItemCommand = new Command("Xo\u0301a kho\u0309i danh sa\u0301ch", Command.SCREEN, 2);
	private Command clearJoinListCommand = new Command("Xo\u0301a danh sa\u0301ch", Command.SCREEN, 2);
	private Command joinCommand = new Command("N\u00f4\u0301i", Command.SCREEN, 2);
	private Command backJoinProgressCommand = new Command("Quay la\u0323i", Command.SCREEN, 1);
	
	/**
	 * Loaded in the constructor; a missing resource leaves the icon null, which List accepts as no
	 * image. It is static because editList uses it for inserted and renamed rows.
	 */
	public static Image audioIcon;
	private Image audioTmpIcon, diskIcon, folderIcon;
	/**
	 * Parallel to fileNames: entry i is the icon for name i, or null for names that are neither
	 * folders nor .mp3 or .mp3x files.
	 */
	public Image[] icons = null;
	
	private TextField bitrateField, startField, endField, artistField1, titleField1, albumField1, 
			artistField2, titleField2, albumField2, cutBytesField;				

	private ChoiceGroup modelChoice, utfChoice, utfTagChoice;
	
	/**
	 * Opened and closed around each load or save rather than kept open.
	 */
	public RecordStore recordStore = null;

	public String[] fileNames;	
	public String currentPath = "";
	public String bookmarkPath = "";
	/**
	 * Byte count passed as the last argument to the cutters, FileInfo.copyTo, TagEditor.write and
	 * Joiner.join. It is 200000 until settings supply another value, and cutBytesText holds its
	 * text form.
	 */
	public int cutBytes = 200000;
	public String cutBytesText = "000200000";
	/**
	 * A one-element array so RecordStore.getRecord can fill it in place. It holds the index chosen
	 * in modelChoice and is passed to CutterScreen and CbrCutter.
	 */
	public byte[] model = new byte[1];
	/**
	 * Element 0 follows utfChoice and element 1 follows utfTagChoice; the two are saved together
	 * as record 3.
	 */
	public static byte[] codingFlags = new byte[2];

	public MP3Tools(){
		// Defaults used when no settings store exists yet; startApp overwrites them from record 3
		// when it can.
		codingFlags[0] = 1;
		codingFlags[1] = 1;
		currentPath = "";
		
		// Each icon loads in its own try, so one missing image leaves only that icon null.
		try
		{
			audioIcon = Image.createImage("/fbrowser/audio.png");
		}
		catch (IOException e)
		{
			audioIcon = null;
		}
		
		try
		{
			audioTmpIcon = Image.createImage("/fbrowser/audiotmp.png");
		}
		catch (IOException e)
		{
			audioTmpIcon = null;
		}
		
		try
		{
			diskIcon = Image.createImage("/fbrowser/disk.png");	
		}
		catch (IOException e)
		{
			diskIcon = null;
		}
	    
		try
		{
			folderIcon = Image.createImage("/fbrowser/folder.png");
		}
		catch (IOException e)
		{
			folderIcon = null;
		}	
		
		// joinList and searchBox live for the whole run, so their commands are attached once here;
		// their listeners are set each time they are shown.
		joinList.addCommand(backCommand);
		joinList.addCommand(joinCommand);
		joinList.addCommand(deleteJoinItemCommand);
		joinList.addCommand(clearJoinListCommand);
		
		searchBox = new TextBox("Ti\u0300m ki\u00ea\u0301m?...", "", 255, TextField.ANY);
		searchBox.addCommand(backCommand);
		searchBox.addCommand(okSearchCommand);
		
		display = Display.getDisplay(this);
	}
	public void pauseApp()
	{
		previousDisplayable = display.getCurrent();
	}
	public void destroyApp(boolean unconditional) {}
	public void startApp()
	{			
		// Null only before the first pause, so settings and the root list are loaded once. On
		// resume, the screen shown at pause time comes back unchanged.
		if (previousDisplayable == null)
		{
			try
			{
				// Nine bytes matches the zero-padded text that writeSettings stores as record 1;
				// for example 000200000 parses to 200000.
				byte[] cutBytesData = new byte[9];
			
				// Opened without create, so if the store does not exist the exception skips every
				// read and all settings keep their defaults. Because all reads share one try, a
				// failure on one record also leaves the records after it at their defaults.
				recordStore = RecordStore.openRecordStore("mp3c\u00f4ng c\u1ee5", false);
		
				recordStore.getRecord(1, cutBytesData, 0);
				cutBytesText = new String(cutBytesData);
				cutBytes = Integer.parseInt(cutBytesText);
				System.out.println("m\u1ea3nh = " + cutBytes);
				
				recordStore.getRecord(2, model, 0);
				System.out.println("m\u00f4 h\u00ecnh = " + model[0]);
				
				recordStore.getRecord(3, codingFlags, 0);
				System.out.println("c\u00e1 tuy\u1ebft R = " + codingFlags[0] + "     c\u00e1 tuy\u1ebft W = " + codingFlags[1]);
				
				byte[] pathData = new byte[255];
			
				recordStore.getRecord(4, pathData, 0);
				// trim drops the trailing zero bytes of the 255-byte buffer, since String.trim
				// removes characters at or below U+0020.
				bookmarkPath = new String(pathData).trim();
				System.out.println("t\u00ean M = " + bookmarkPath);
				
			}
			catch(Exception e)
			{
				System.out.println("" + e);				
			}		
			finally
			{
				try
				{
					// This has its own try, so a failed close is ignored (including the case where
					// the open above failed) and refreshList still runs.
					recordStore.closeRecordStore();
				}
				catch (Exception e) {}
			}
			// currentPath is still empty here, so the list shows the roots.
			refreshList();
			display.setCurrent(songList);
		}
		else
			display.setCurrent(previousDisplayable);
	}
	/**
	 * Changes songList in place so a single change need not reread the directory. Operation 1
	 * inserts item after the selected row unless an equal entry exists anywhere, 2 deletes the
	 * selected row, and 3 replaces its text. Inserted and replaced rows always get audioIcon, and
	 * any other operation value does nothing.
	 */
	public static void editList(String item, int operation)
	{
		int presents = 0;
		switch (operation)
		{
			case 1:				//insert
				for (int i = 0; i < songList.size(); i++)
					if (songList.getString(i).equals(item)) presents = 1;
				// With no selection getSelectedIndex returns -1, so the insert lands at index 0.
				if (presents == 0) songList.insert(songList.getSelectedIndex() + 1, item, audioIcon);		
			break;
			
			case 2:				//delete
				// Callers must keep the selection on the entry they acted on, because the row
				// removed is whichever one is selected.
				songList.delete(songList.getSelectedIndex());
			break;	
			
			case 3:				//set
				songList.set(songList.getSelectedIndex(), item, audioIcon);
		}					
	}
	public final void refreshList()
	{	
		// Used only for a non-empty path; the empty path stands for the top level, where roots are
		// listed instead.
		FileInfo fileInfo = new FileInfo(currentPath);
		
		String screenTitle = currentPath;
		
		if (currentPath.equals(""))
		{
			screenTitle = "MP3 C\u00f4ng c\u1ee5";
			
			fileNames = FileInfo.listRoots();
			
			icons = new Image[fileNames.length];
				
			for (int i = 0; i < fileNames.length; i++)
				icons[i] = diskIcon;				
		}
		else
		{
			fileNames = fileInfo.list();
			
			icons = new Image[fileNames.length];
				
			for (int i = 0; i < fileNames.length; i++)
			{
				// Names ending in a slash are directories, the same test commandAction uses when
				// descending.
				if (fileNames[i].endsWith("/")) icons[i] = folderIcon;
	
				else
				{
					// Names of four characters or fewer keep a null icon. A name ending in .mp3x
					// fails the .mp3 test, so at most one of the two checks sets an icon.
					if (fileNames[i].length() > 4)
					{
						if (fileNames[i].toLowerCase().endsWith(".mp3"))
							icons[i] = audioIcon;	
						if (fileNames[i].toLowerCase().endsWith(".mp3x"))
							icons[i] = audioTmpIcon;			
					}		
				}
			}		
		}
		
		// A fresh List is created each time, so its commands match whether the top level or a
		// directory is shown.
		songList = new List(screenTitle, List.IMPLICIT, fileNames, icons);    
		
		// At the top level only navigation, about, settings and exit are offered, because the file
		// actions need a directory.
		if (currentPath.equals(""))
		{
			songList.addCommand(exitCommand);	
			songList.addCommand(mainMenuCommand);		
		}
		else
		{
			songList.addCommand(upCommand);
			songList.addCommand(mainMenuCommand);
			songList.addCommand(chooseFileCommand);
			songList.addCommand(cutMp3Command);
			songList.addCommand(saveTagInfoCommand);
			songList.addCommand(addToJoinListCommand);
			songList.addCommand(joinListCommand);
		}
		
		songList.addCommand(aboutCommand);		
		songList.addCommand(settingsCommand);
		songList.addCommand(exitCommand);
		songList.setCommandListener(this);
	}
	/**
	 * Creates a new alert with the default timeout each time and returns to next once it is
	 * dismissed.
	 */
	public static void showAlert(String name, String errorString, AlertType alertType, Displayable next)
	{
		alert = new Alert(	name,
							errorString,
							null,
							alertType);
		display.setCurrent(alert, next);
	}
    /**
     * Builds the cut form for the selected entry, with the bitrate read from the file and start
     * and end taken from the cutter's marks.
     */
    public final void showBitrateForm()
	{
		form = new Form("Mp3 Cutter");
		 
		Mp3Info mp3Info = new Mp3Info();
		
		try
		{
			// Read errors are ignored; the bitrate field then shows whatever mp3Info.bitrate
			// holds.
			mp3Info.read(currentPath + songList.getString(songList.getSelectedIndex()));
		}
		catch (Exception e){}

		// Checked by default, which sends the cut through VbrCutter using times; unchecked, it
		// uses CbrCutter with byte offsets derived from the bitrate.
		vbrChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		vbrChoice.append("VBR h\u1ed7 tr\u1ee3", null);
		vbrChoice.setSelectedIndex(0, true);
		
		// The field holds at most 3 digits; a longer value makes the constructor throw, and the
		// catch shows 0 instead.
		try{bitrateField = new TextField("Bitrate (kh\u00f4ng th\u1ec3 ch\u1ec9nh s\u1eeda)", Integer.toString(mp3Info.bitrate), 3, TextField.NUMERIC);}
		catch (Exception e){bitrateField = new TextField("Bitrate (kh\u00f4ng th\u1ec3 ch\u1ec9nh s\u1eeda)", "0", 3, TextField.NUMERIC);}

		// When this form is reached by cutMp3Command without playback, cutter may be null; the
		// exception is caught and the field starts at 0.
		try{startField = new TextField("B\u0103\u0301t \u0111\u00e2\u0300u (miliseconds)", "" + cutter.startMark, 10, TextField.NUMERIC);}
		catch (Exception e){startField = new TextField("B\u0103\u0301t \u0111\u00e2\u0300u (miliseconds)", "0", 10, TextField.NUMERIC);}

		try{endField = new TextField("Cu\u00f4\u0301i  (miliseconds)", "" + cutter.endMark, 10, TextField.NUMERIC);}	
		catch (Exception e){endField = new TextField("Cu\u00f4\u0301i  (miliseconds)", "0", 10, TextField.NUMERIC);}
		
		form.append(vbrChoice);
		form.append(bitrateField);
		form.append(startField);
		form.append(endField);
		form.addCommand(backCommand);
		form.addCommand(cutCommand);
		form.setCommandListener(this);

		display.setCurrent(form);
		System.gc();		
	}
	/**
	 * Saves all four settings by deleting and recreating the store. A new store gives out record
	 * IDs 1 to 4 in the order records are added, which are the IDs startApp reads.
	 */
	public final void writeSettings()
	{			
		// Left-pads to nine digits, so 200000 becomes 000200000, the fixed width startApp reads
		// back.
		while (cutBytesText.length() < 9)
			cutBytesText = "0" + cutBytesText;
			
		byte[] cutBytesData = cutBytesText.getBytes();			
			
		System.out.println("m\u00f4 h\u00ecnh " + model[0]);
		System.out.println("c\u00e1 tuy\u1ebft R = " + codingFlags[0] + "     c\u00e1 tuy\u1ebft W = " + codingFlags[1]);
		
		byte[] pathData = bookmarkPath.getBytes();
		
		try
		{
			// On a first save no store exists, so this throws and the exception is only printed.
			recordStore.deleteRecordStore("mp3c\u00f4ng c\u1ee5");				
		}
		catch(Exception e)
		{
			System.out.println("" + e);
		}
		
		try
		{
			recordStore = RecordStore.openRecordStore("mp3c\u00f4ng c\u1ee5", true);				
		}
		catch(Exception e)
		{
			System.out.println("" + e);					
		}		
		
		// records in order: cut size, phone model, coding flags, bookmark path
		try
		{
			recordStore.addRecord(cutBytesData, 0, cutBytesData.length);			
			recordStore.addRecord(model, 0, model.length);			
			recordStore.addRecord(codingFlags, 0, codingFlags.length);			
			recordStore.addRecord(pathData, 0, pathData.length);			
			recordStore.closeRecordStore();
			// The info alert appears only when all four records were added; otherwise the error is
			// printed and the current screen stays.
			showAlert("Bookmark", "\u0110a\u0303 l\u01b0u !!!", AlertType.INFO, songList);
		}
		catch(Exception e)
		{
			System.out.println("" + e);	
		}		
	}
	/**
	 * Each block tests command by identity and runs on its own. The commands are distinct objects,
	 * so at most one block matches a given command, and the SELECT block also checks that the
	 * source is songList.
	 */
	public void commandAction(Command command, Displayable displayable)
	{			
		if (command == exitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		}
		
		if (command == mainMenuCommand)
		{
			// A new menu is built on every open; its indices 0 to 4 are the cases handled under
			// okMainMenuCommand.
			mainMenuList = new List("Danh m\u1ee5c chi\u0301nh", List.IMPLICIT);
			mainMenuList.append("B\u0103\u0301t \u0111\u00e2\u0300u cu\u0309a danh sa\u0301ch", null);
			mainMenuList.append("Cu\u00f4\u0301i danh sa\u0301ch", null);
			mainMenuList.append("Ti\u0300m ki\u00ea\u0301m", null);
			mainMenuList.append("T\u1edbi bookmark", null);
			mainMenuList.append("Ta\u0323o Bookmark", null);
			mainMenuList.addCommand(backCommand);
			mainMenuList.addCommand(okMainMenuCommand);
			// Making okMainMenuCommand the select command lets a press on an item run the same
			// handler as the Ok key.
			mainMenuList.setSelectCommand(okMainMenuCommand);
			mainMenuList.setCommandListener(this);
			display.setCurrent(mainMenuList);
		}
		
		if (command == okMainMenuCommand)
		{
			switch (mainMenuList.getSelectedIndex())
			{
				case 0:
					// Guarded because setSelectedIndex throws on an empty list.
					if (songList.size() > 0)
						songList.setSelectedIndex(0, true);
					display.setCurrent(songList);
				break;
			
				case 1:
					if (songList.size() > 0)
						songList.setSelectedIndex(songList.size() - 1, true);
					display.setCurrent(songList);
				break;
			
				case 2:
					searchBox.setCommandListener(this);
					display.setCurrent(searchBox);
				break;
			
				case 3:
					// Jumps straight to the saved path; an empty bookmark shows the roots.
					currentPath = bookmarkPath;
					refreshList();
					display.setCurrent(songList);
				break;
			
				case 4:
					// Bookmarks the directory now shown and saves it with the other settings;
					// writeSettings then shows its alert over songList.
					bookmarkPath = currentPath;
					writeSettings();
			}
		}
		
		if (command == okSearchCommand)
		{
			// Finds the first entry whose start equals the search text, case-sensitively. For text
			// ab and entry abc.mp3 the compared length is min(2, 7) = 2, so they match; text
			// longer than an entry is compared with the whole entry and fails. Empty text matches
			// the first entry, and with no match the search box stays shown.
			for (int i = 0; i < songList.size(); i++)
			{
				int length = searchBox.getString().length() > songList.getString(i).length() ? songList.getString(i).length() : searchBox.getString().length();
			
				if (songList.getString(i).substring(0, length).equals(searchBox.getString()))						
				{
					songList.setSelectedIndex(i, true);
					display.setCurrent(songList);
					break;
				}
			}
		}
		
		if (command == List.SELECT_COMMAND && displayable == songList)
		{
			// Directories are entered by appending the name, which already ends in a slash, to
			// currentPath.
			if (songList.getString(songList.getSelectedIndex()).endsWith("/"))
			{
				currentPath = currentPath + songList.getString(songList.getSelectedIndex());
				System.out.println("OK: T t\u00ean = " + currentPath);
				refreshList();
				display.setCurrent(songList);
			} 
			else
			{
				try
				{
					// A file opens the cutter screen and starts playback; any exception leaves
					// songList on screen.
					cutter = new CutterScreen(model[0], songList.getString(songList.getSelectedIndex()));
					cutter.play(currentPath + songList.getString(songList.getSelectedIndex()));
					cutter.addCommand(closeCutterCommand);
					cutter.addCommand(confirmCutCommand);
					cutter.setCommandListener(this);
					display.setCurrent(cutter);
				}
				catch (Exception e){}
			}
		}
			
		if (command == upCommand)
		{
			// Goes up one directory. For /a/music/ there are three slashes, and the backward scan
			// from the second-last character finds the slash at index 2 and keeps /a/. A path with
			// exactly two slashes, such as /a/, becomes empty and the roots are listed.
			int slashCounter = 0;
			
			for (int i = 1; i <= currentPath.length(); i++)
				if ((currentPath.substring(currentPath.length() - i, currentPath.length() - i + 1).equals("/"))) slashCounter++;
					
			if (slashCounter != 2)
				for (int i = 2; i < currentPath.length(); i++)
				{
					String tempCurrent = currentPath.substring(currentPath.length() - i, currentPath.length() - i + 1);
					
					if ((tempCurrent.equals("/")))
					{
						currentPath = currentPath.substring(0, currentPath.length() - i + 1);
						break;						
					}							
				}
			else
				currentPath = "";
			
			System.out.println("C\u00d4NG: t\u00ean T = " + currentPath);
			
			refreshList();
			display.setCurrent(songList);
		}
		
		// Shared by several screens; it always returns to the file list and does no other cleanup.
		if (command == backCommand)
		{
			display.setCurrent(songList);
		}
		
		if (command == closeCutterCommand)
		{
			// The list is shown before the cutter is released and dropped, so the cutter screen is
			// no longer current when cutter.close() runs.
			display.setCurrent(songList);
			cutter.close();
			cutter = null;
			System.gc();
		}
		
		if (command == confirmCutCommand)
		{
			// cutter.markEnd() runs before showBitrateForm(), which reads cutter.startMark and
			// cutter.endMark into the start and end fields. cutter.close() is called only afterwards.
			cutter.markEnd();
			showBitrateForm();
			cutter.close();
		}
		
		if (command == cutMp3Command)
		{
			showBitrateForm();
		}
		
		if (command == cutCommand)
		{
			// Acts only on a selected file.
			if (songList.getSelectedIndex() >= 0 && (!songList.getString(songList.getSelectedIndex()).endsWith("/")))
			{
				String inputFile = currentPath + songList.getString(songList.getSelectedIndex());
				// The output name is the selected name with its last four characters, such as
				// .mp3, replaced by a fixed suffix; it has no directory part.
				String outputFile = songList.getString(songList.getSelectedIndex()).substring(0, songList.getString(songList.getSelectedIndex()).length() - 4) + "_c\u0103\u0301t.mp3";
				int bitrate = Integer.parseInt(bitrateField.getString());
				int startBytes, endBytes;
				
				if (vbrChoice.isSelected(0))
				{
					// In VBR mode start and end pass on as milliseconds, and the progress screen
					// is sized by the end time.
					int startTime = Integer.parseInt(startField.getString());
					int endTime = Integer.parseInt(endField.getString());
					
					progressScreen = new ProgressScreen(endTime);
					vbrCutter = new VbrCutter();
					progressScreen.addCommand(backVbrProgressCommand);
					progressScreen.setCommandListener(this);
					display.setCurrent(progressScreen);
					vbrCutter.outputName = outputFile;
					vbrCutter.cut(inputFile, startTime, endTime, cutBytes);
				}
				else
				{
					// Converts milliseconds to bytes at a constant bitrate in kbps: ms*1000/8000
					// truncates to ms/8, which is then multiplied by the bitrate. For 10000 ms at
					// 128 kbps, 10000000/8000 = 1250, and 1250 * 128 = 160000 bytes.
					startBytes = (Integer.parseInt(startField.getString()) * 1000) / 8000 * bitrate;
					endBytes = (Integer.parseInt(endField.getString()) * 1000) / 8000 * bitrate;
					
					// The progress maximum is the byte length to copy, the same length CbrCutter
					// receives.
					progressScreen = new ProgressScreen(endBytes - startBytes);
					cbrCutter = new CbrCutter();
					progressScreen.addCommand(backCbrProgressCommand);
					progressScreen.setCommandListener(this);
					display.setCurrent(progressScreen);
					cbrCutter.outputName = outputFile;
					cbrCutter.cut(inputFile, startBytes, endBytes - startBytes, cutBytes, model[0]);
				}

				System.gc();
			}
		}
		
		if (command == backVbrProgressCommand)
		{
			vbrCutter.stop();
			vbrCutter = null;
			display.setCurrent(songList);
		}		
		
		if (command == backCbrProgressCommand)
		{
			cbrCutter.stop();
			cbrCutter = null;
			display.setCurrent(songList);
		}	
		
		// Needs a selection because every option acts on the selected entry, except the last,
		// which deletes two fixed files.
		if (command == chooseFileCommand && songList.getSelectedIndex() >= 0)
		{		
			String[] fileOptions = {
				"Xo\u0301a",
				"\u0110\u00f4\u0309i t\u00ean",
				"Thu\u00f4\u0323c ti\u0301nh",
				"Move to /a/mobile/audio/",
				"Move to /c/mobile/audio/",
				"Delete \"MyToneDB.db\" and \"TempToneDB.db\""	
			};
			fileOptionsList = new List("Tu\u0300y cho\u0323n file", List.IMPLICIT, fileOptions, null);
			fileOptionsList.addCommand(backCommand);
			fileOptionsList.addCommand(okFileCommand);
			fileOptionsList.setSelectCommand(okFileCommand);
			fileOptionsList.setCommandListener(this);
			display.setCurrent(fileOptionsList);
		}
		
		if (command == okFileCommand)
		{
			// Built for the selected entry before the switch; cases 3 and 4 use it to copy and
			// delete, and case 2 uses it for the size.
			FileInfo fileInfo = new FileInfo(currentPath + songList.getString(songList.getSelectedIndex()));
			
			switch (fileOptionsList.getSelectedIndex())
			{
				case 0:
					// The alert only asks for confirmation; the deletion itself happens in the
					// deleteCommand block.
					alert = new Alert("Ba\u0323n co\u0301 ch\u0103\u0301c xoa ?", "Xo\u0301a" + currentPath + songList.getString(songList.getSelectedIndex()) + "?", null, AlertType.WARNING);
					alert.addCommand(deleteCommand);
					alert.addCommand(cancelCommand);
					alert.setCommandListener(this);
					display.setCurrent(alert, songList);
				break;
				
				case 1:
					// Directories are not renamed; the list is shown again instead.
					if (!songList.getString(songList.getSelectedIndex()).endsWith("/"))
					{
						renameBox = new TextBox("\u0110\u00f4\u0309i ti\u00eau \u0111\u00ea\u0300 ?", songList.getString(songList.getSelectedIndex()), 255, TextField.ANY);
						renameBox.addCommand(backCommand);
						renameBox.addCommand(okRenameCommand);
						renameBox.setCommandListener(this);
						display.setCurrent(renameBox);
					}
					else
					{
						songList.setCommandListener(this);
						display.setCurrent(songList);
					}
				break;
				
				case 2:
					// Reads the header fields and shows them. The size is in whole kilobytes, so
					// 5000000 bytes shows as 4882.
					Mp3Info mp3Info = new Mp3Info();
					mp3Info.read(currentPath + songList.getString(songList.getSelectedIndex()));
					form = new Form("Thu\u00f4\u0323c ti\u0301nh");							
					StringItem bitrateInfo = new StringItem("Bitrate         :  ", mp3Info.bitrate + " kbps");
					StringItem MPEGTypeInfo = new StringItem("MPEG type :  ", mp3Info.versionName());
					StringItem MPEGStyleInfo = new StringItem("MPEG style :  ", mp3Info.layerName());
					StringItem ChannelInfo = new StringItem("Channel      :  ", mp3Info.modeName());
					StringItem fileSize = new StringItem("Ki\u0301ch c\u01a1\u0303 :", fileInfo.fileSize()/1024 + " kb");
				
					form.append(bitrateInfo);
					form.append(MPEGTypeInfo);
					form.append(MPEGStyleInfo);
					form.append(ChannelInfo);
					form.append(fileSize);
					form.addCommand(backCommand);
					form.setCommandListener(this);
					display.setCurrent(form);
				break;
				
				case 3:
					if (!songList.getString(songList.getSelectedIndex()).endsWith("/"))
					{
						// Directories are never moved. Only when fileInfo.copyTo(...) returns true is
						// fileInfo.delete() called and the entry removed from the list.
						if (fileInfo.copyTo("/a/mobile/audio/" + songList.getString(songList.getSelectedIndex()), cutBytes))
						{
							fileInfo.delete();
							editList("", 2);
						}
						else
						showAlert("\"Unk chu\u1ed7i 43\"", "\"Unk chu\u1ed7i 79\" ? /a/mobile/audio/", AlertType.INFO, songList);							
					}
					else
					{
						songList.setCommandListener(this);
						display.setCurrent(songList);
					}
				break;
								
				case 4:
					if (!songList.getString(songList.getSelectedIndex()).endsWith("/"))
					{					
						// Same move as case 3, with the other target directory.
						if (fileInfo.copyTo("/c/mobile/audio/" + songList.getString(songList.getSelectedIndex()), cutBytes))
						{
							fileInfo.delete();
							editList("", 2);
						}
						else
						showAlert("\"Unk chu\u1ed7i 43\"", "\"Unk chu\u1ed7i 80\" ? /c/mobile/audio/", AlertType.INFO, songList);
					}
					else
					{
						songList.setCommandListener(this);
						display.setCurrent(songList);
					}
				break;	
				
				case 5:
					// Deletes two fixed files whichever entry is selected, then shows the list.
					FileInfo myToneDB = new FileInfo("/a/mobile/audio/MyToneDB.db");
					myToneDB.delete();
					myToneDB = new FileInfo("/a/mobile/audio/TempToneDB.db");
					myToneDB.delete();
					songList.setCommandListener(this);
					display.setCurrent(songList);
				break;				
			}
		}
		
		if (command == deleteCommand)
		{		
			FileInfo fileInfo = new FileInfo(currentPath + songList.getString(songList.getSelectedIndex()));
			
			// The entry leaves the list only when delete reports success, so the list and the disk
			// stay in step.
			if (fileInfo.delete())
			{
				editList("", 2);
				display.setCurrent(songList);
			}
			else
			showAlert("\"Unk chu\u1ed7i 43\"", "\"Unk chu\u1ed7i 81\"!", AlertType.INFO, songList);			
		}
		
		if (command == cancelCommand)
		{
			display.setCurrent(songList);
		}
		
		if (command == okRenameCommand)
		{
			FileInfo fileInfo = new FileInfo(currentPath + songList.getString(songList.getSelectedIndex()));
			
			// The new name stays in the same directory; on success the row text is replaced
			// through editList without rereading the directory.
			if (fileInfo.rename(currentPath + renameBox.getString()))
			{
				editList(renameBox.getString(), 3);
				display.setCurrent(songList);
			}
			else
			showAlert("\"Unk chu\u1ed7i 43\"", "\"Unk chu\u1ed7i 78\"", AlertType.INFO, songList);						
		}	
		
		if (command == saveTagInfoCommand)
		{
			// Only files get the tag form.
			if (songList.getSelectedIndex() >= 0 && (!songList.getString(songList.getSelectedIndex()).endsWith("/")))
			{
				TagEditor tagInfo = new TagEditor();
				form = new Form("S\u01b0\u0309a th\u00f4ng tin ba\u0300i ha\u0301t");
				tagInfo.readId3v1(currentPath + songList.getString(songList.getSelectedIndex()));
				// ID3v1 fields hold at most 30 characters, the field width of that tag format. A
				// value that does not fit makes the constructor throw, and the field starts empty.
				try{artistField1 = new TextField("Artist", tagInfo.artist1, 30, TextField.ANY);}
				catch (Exception e){artistField1 = new TextField("Artist","", 30, TextField.ANY);}
				
				try{titleField1 = new TextField("Ba\u0300i ha\u0301t", tagInfo.title1, 30, TextField.ANY);}
				catch (Exception e){titleField1 = new TextField("Ba\u0300i ha\u0301t","", 30, TextField.ANY);}
				
				try{albumField1 = new TextField("Album", tagInfo.album1, 30, TextField.ANY);}
				catch (Exception e){albumField1 = new TextField("Album", "", 30, TextField.ANY);}
				
				tagInfo.readId3v2(currentPath + songList.getString(songList.getSelectedIndex()));								
				
				// These ID3v2 fields allow up to 255 characters and are filled after
				// tagInfo.readId3v2(...). The three above are filled after tagInfo.readId3v1(...).
				try{artistField2 = new TextField("Artist", tagInfo.artist2, 255, TextField.ANY);}
				catch (Exception e){artistField2 = new TextField("\"Unk chu\u1ed7i 32\" 2", "", 255, TextField.ANY);}
				
				try{titleField2 = new TextField("Ba\u0300i ha\u0301t", tagInfo.title2, 255, TextField.ANY);}
				catch (Exception e){titleField2 = new TextField("Ba\u0300i ha\u0301t", "", 255, TextField.ANY);}
				
				try{albumField2 = new TextField("Album", tagInfo.album2, 255, TextField.ANY);}
				catch (Exception e){albumField2 = new TextField("Album", "", 255, TextField.ANY);}
				
				// These labels separate the two groups of three fields.
				StringItem titleID3v1 = new StringItem("ID3v1", null);
				StringItem titleID3v2 = new StringItem("ID3v2", null);
				
				form.append(titleID3v1);
				form.append(artistField1);
				form.append(titleField1);
				form.append(albumField1);
				form.append(titleID3v2);
				form.append(artistField2);
				form.append(titleField2);
				form.append(albumField2);
				form.addCommand(backCommand);
				form.addCommand(okTagCommand);
				form.addCommand(removeId3v1Command);
				form.addCommand(removeId3v2Command);
				form.addCommand(id3v1ToId3v2Command);
				form.addCommand(id3v2ToId3v1Command);
				form.setCommandListener(this);
				display.setCurrent(form);
			}
		}
		
		// Stops the running tag write and returns to the list.
		if (command == backTagProgressCommand)
		{
			tagEditor.stop();
			tagEditor = null;
			display.setCurrent(songList);
		}
		
		if (command == okTagCommand)
		{
			// The file changes only here. The remove and copy commands below edit only the fields,
			// and these six values are then written in one pass.
			tagEditor = new TagEditor();
			tagEditor.artist1 = artistField1.getString();
			tagEditor.title1 = titleField1.getString();
			tagEditor.album1 = albumField1.getString();
			
			tagEditor.artist2 = artistField2.getString();
			tagEditor.title2 = titleField2.getString();
			tagEditor.album2 = albumField2.getString();
			FileInfo fileInfo = new FileInfo(currentPath + songList.getString(songList.getSelectedIndex()));
			// Progress is measured against the file size, cast to int.
			progressScreen = new ProgressScreen((int)fileInfo.fileSize());
			progressScreen.addCommand(backTagProgressCommand);
			progressScreen.setCommandListener(this);
			display.setCurrent(progressScreen);							
			tagEditor.write(currentPath + songList.getString(songList.getSelectedIndex()), cutBytes);
			System.gc();
		}
		
		// Only clears the form fields; the file is untouched until okTagCommand writes the field
		// values.
		if (command == removeId3v1Command)
		{
			artistField1.setString("");
			titleField1.setString("");
			albumField1.setString("");
		}		
		
		if (command == removeId3v2Command)
		{
			artistField2.setString("");
			titleField2.setString("");
			albumField2.setString("");
		}
		
		// Copies the three values between the tag versions in the form only.
		if (command == id3v1ToId3v2Command)
		{
			artistField2.setString(artistField1.getString());
			titleField2.setString(titleField1.getString());
			albumField2.setString(albumField1.getString());
		}
		
		if (command == id3v2ToId3v1Command)
		{
			artistField1.setString(artistField2.getString());
			titleField1.setString(titleField2.getString());
			albumField1.setString(albumField2.getString());
		}				
					
		if (command == settingsCommand)
		{			
			form = new Form("Ca\u0300i \u0111\u0103\u0323t");	
			// The field allows nine digits, so even its largest value, 999999999, fits in an int
			// when parsed.
			cutBytesField = new TextField("C\u0103\u0301t \u01a1\u0309 \u0111oa\u0323n (byte):", "" + cutBytes, 9, TextField.NUMERIC);
			String[] models = {"Motorola", "Samsung", "SonyEricsson & other", "Siemens"};  
			modelChoice = new ChoiceGroup("H\u1ed3 s\u01a1: ", ChoiceGroup.EXCLUSIVE, models, null);  
			// Each choice starts at the saved index: model[0] for the model list, and the
			// codingFlags elements for the two encoding lists.
			modelChoice.setSelectedIndex(model[0], true);
			String[] utfEncoding = {"M\u0103\u0323c \u0111i\u0323nh (Utf0", "ascii \u0111\u1ec3 Utf"};  
			utfChoice = new ChoiceGroup("T\u01b0\u0300 kho\u0301a ma\u0303 ho\u0301a \u0111o\u0323c", ChoiceGroup.EXCLUSIVE, utfEncoding, null);
			utfChoice.setSelectedIndex(codingFlags[0], true);
			String[] utfTagEncoding = {"M\u0103\u0323c \u0111i\u0323nh (Utf0", "Utf \u0111\u1ec3 ascii"};  
			utfTagChoice = new ChoiceGroup("T\u01b0\u0300 kho\u0301a ma\u0303 ho\u0301a Tag", ChoiceGroup.EXCLUSIVE, utfTagEncoding, null);
			utfTagChoice.setSelectedIndex(codingFlags[1], true);
			form.append(modelChoice);
			form.append(cutBytesField);
			form.append(utfChoice);
			form.append(utfTagChoice);
			form.addCommand(backCommand);
			form.addCommand(okSettingsCommand);
			form.setCommandListener(this);
			display.setCurrent(form);
		}	
		
		if (command == okSettingsCommand)
		{
			// cutBytesText keeps the raw text; writeSettings pads it to nine digits before
			// storing.
			cutBytes = Integer.parseInt(cutBytesField.getString());
			cutBytesText = cutBytesField.getString();
			// Choice indices fit in a byte, matching the one-byte slots saved as records 2 and 3.
			model[0] = (byte)modelChoice.getSelectedIndex();
			codingFlags[0] = (byte)utfChoice.getSelectedIndex();
			codingFlags[1] = (byte)utfTagChoice.getSelectedIndex();
			writeSettings();
		}		
		
		if (command == aboutCommand)
		{
			// Runs the collector first, so the free heap figure, in whole kilobytes, reflects
			// memory after collection.
			System.gc();
			form = new Form("Ph\u00e2\u0300n m\u00ea\u0300m");	
			StringItem title = new StringItem("MP3 C\u00f4ng c\u1ee5 v2.4 ", "Viet hoa by sampleuser");
			StringItem info = new StringItem("Ym! chat_user", "D\u1ecbch: sampleuser.example");
			StringItem totalHeap = new StringItem("T\u00f4\u0309ng s\u00f4\u0301 heap :", Runtime.getRuntime().totalMemory()/1024 + " kb");
			StringItem freeHeap = new StringItem("Heap co\u0301 s\u0103\u0303n", Runtime.getRuntime().freeMemory()/1024 + " kb");
						
			form.append(title);
			form.append(info);
			form.append(totalHeap);
			form.append(freeHeap);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			display.setCurrent(form);
		}		
		
		if (command == joinListCommand)
		{
			// The join list persists across screens, so only its listener is reattached here.
			joinList.setCommandListener(this);
			display.setCurrent(joinList);
		}
		
		if (command == addToJoinListCommand)
		{		
			// Only files go into the join list, each with its full path.
			if (songList.getSelectedIndex() >= 0 && (!songList.getString(songList.getSelectedIndex()).endsWith("/")))
				joinList.append(currentPath + songList.getString(songList.getSelectedIndex()), null);
		}
		
		if (command == deleteJoinItemCommand)
		{
			// Guarded because an empty list has selected index -1.
			if (joinList.getSelectedIndex() >= 0)
				joinList.delete(joinList.getSelectedIndex());
		}
		
		if (command == clearJoinListCommand)
		{
			joinList.deleteAll();
		}
		
		if (command == backJoinProgressCommand)
		{
			// Stops the joiner but leaves the progress screen shown.
			joiner.stop();
		}
		
			if (command == joinCommand)
		{
			// The join list is copied in display order, and that array is what gets passed to
			// joiner.
			String[] songArray = new String[joinList.size()];

			for (int i = 0 ; i < joinList.size(); i++)
				songArray[i] = joinList.getString(i);
			
			// The output goes into the directory now shown, under a fixed name, whatever
			// directories the queued files come from. The progress screen starts with a maximum of
			// 1.
			joiner = new Joiner();
			progressScreen = new ProgressScreen(1);
			progressScreen.addCommand(backJoinProgressCommand);
			progressScreen.setCommandListener(this);
			display.setCurrent(progressScreen);							
			joiner.join(currentPath + "sampleuser01.mp3", songArray, cutBytes);		
		}			
	}
}
