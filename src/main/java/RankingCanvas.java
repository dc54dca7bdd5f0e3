/*
 * Shows a five-row local high-score table kept in a record store, lets the player enter a name and
 * phone number after a game, uploads the score to a web service, and shows the ranking, prize and
 * activity text that the service returns. Callers enter through showResult or showRanking, which
 * start a thread running run. run polls every 100 ms and acts on the key stored by keyPressed for
 * the current state, while paint draws the same state. Name and phone forms are shown over the
 * canvas, and commandAction copies their values back. The name, table, timestamp and length
 * records are read in the constructor and rewritten when a name is saved; a separate one-record
 * store holds the uploaded flag.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RankingCanvas extends FullCanvas
implements Runnable, CommandListener
{
	/**
	 * Height in pixels of one table row; row positions and pageSize are derived from it.
	 */
	private int rowHeight = 40;
	/**
	 * Set by the download step; in state 4, paint shows the ranking when this is true and the
	 * three error lines in messages when it is false.
	 */
	private boolean netOk = false;
	private Display display;
	private Displayable previousScreen;
	private TextField nameField;
	private TextField phoneField;
	/**
	 * Tells commandAction which form it is answering: 1 for the name form, 2 for the phone form.
	 * It is set just before each form is shown.
	 */
	private int commandState;
	private static Font defaultFont = Font.getDefaultFont();
	private String sureUrl = "/scorewithprize/sure.aspx";
	private String uploadUrl = "/scorewithprize/upload.aspx";
	private String downloadUrl = "/scorewithprize/download.aspx";
	/**
	 * Created once from the clock when the store is empty and saved as record 4. It is sent with
	 * every upload and download, so it ties requests to this install.
	 */
	private long timeStamp;
	private int gameId;
	private int score;
	private String playerName;
	private String secretKey = "123456";
	private String requestData = "";
	private String postBody;
	private String phone = "";
	private int userId;
	private int phoneRequired;
	private boolean sendOk = true;
	/**
	 * Static so that loadFlag and saveFlag can reach it. It becomes true once a server ranking has
	 * been shown, and it is saved as a zero in the first byte of the flag store.
	 */
	public static boolean uploadedBefore;
	private boolean running = true;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The 1-based table position the new score would take, or scores.length + 1 when the score
	 * beats no row.
	 */
	private int insertIndex;
	private int textOffset = 0;
	private int highlightColor = 13359346;
	/**
	 * Number of rows in names and scores: 5, or 6 while the extra row for an unplaced score is
	 * appended.
	 */
	private int entryCount = 5;
	private int rankCount = 5;
	/**
	 * Index of the last ranking row on the network table. parseRanking sets it, and it bounds
	 * paging in state 4.
	 */
	private int pageLimit = 5;
	private String[] names;
	private String[] scores;
	private Command okCommand; 
	private Command cancelCommand;
	private Form inputForm;
	/**
	 * Holds either three error lines or the ranking, in groups of three strings per row (rank,
	 * name, score) followed by the summary row.
	 */
	private String[] messages;
	private boolean uploadMode = false;
	private char prizeText[];
	private char activityText[];
	private int keyAction;
	private int keyCode;
	/**
	 * Table rows per page, computed in the constructor; a 208-pixel-high screen gives (208 - 60) /
	 * 40 = 3.
	 */
	private int pageSize;
	/**
	 * True when no upload is on record; state 0 then sends a view request to the notice in state 8
	 * instead of to the download.
	 */
	private boolean neverUploaded;
	private int pageIndex;
	private int tick;
	/**
	 * Screen state shared by run and paint: 0 local table, 1 name entry, 2 upload, 3 download, 4
	 * network table or error, 5 activity text, 6 prize text, 7 send result, 8 not-uploaded notice,
	 * 9 phone entry.
	 */
	public int state;
	/**
	 * When true, httpPost connects to the gateway and names the score host in a header instead of
	 * connecting to the host directly.
	 */
	private boolean useProxy;
	/**
	 * Host and port used when useProxy is set; the gateway system property overrides the default.
	 */
	private String gateway = System.getProperty("gateway") != null ? System.getProperty("gateway") : "10.0.0.172:80"; // host:port, set with -Dgateway=
	private boolean inLocalTable;
	private boolean activityEnabled;
	private boolean entryAdded;
	/**
	 * Progress markers written by httpPost, so the last network step reached can be inspected.
	 */
	public String debugLog[];
	private int textWidth;
	private int textHeight;
	/**
	 * Start and end offsets of each laid-out line in the text; the arrays are indexed from zero,
	 * while drawLines numbers lines from one.
	 */
	private int lineStart[];
	private int lineEnd[];
	/**
	 * The 1-based number of the first line on each page.
	 */
	private int pageFirstLine[];
	private int pageCount;
	private int lineCount;
	/**
	 * Current 1-based page of the activity or prize text; clearLayout resets it to 1.
	 */
	private int activityPage = 1;
	private int itemSpacing = 10;
	/**
	 * Y position of the first text line: one font height below the title plus a margin.
	 */
	private int itemTop = 15 + defaultFont.getHeight();
	private static int lineHeight = defaultFont.getHeight() + 3;
	public String introText = "前进，同时消灭拦路怪物，最终击败底层的迷宫大魔王米诺陶斯。获得怪物图鉴道具后用3号键察看怪物属性。先与那些较弱的怪物作战，待主角在商店中提升等级之后再逐步挑战强大的怪物,这样才能进更深的迷宫。在迷宫第七层宝箱中藏着天使之翼道具，用1号键开启飞行选单，迅速在已经去过的地图之间快速移动，用这个方法能够节省移动时间。游戏中的战斗采用半自动模式，当彩色按钮从右方移动到左侧画有方框标志的区域时及";


	/**
	 * Reads the saved table, name and timestamp, or creates all five records on the first start,
	 * so later code can rely on records 1 to 5 existing. Any exception while opening or reading is
	 * swallowed, and the loop after the store code restores rows left empty.
	 */
	public RankingCanvas(Display currentDisplay, Displayable returnScreen)
	{
		names = new String[entryCount];
		scores = new String[entryCount];
		okCommand = new Command("确定", Command.BACK, 1);
		cancelCommand = new Command("取消", Command.BACK, 1);
		pageSize = 0;
		neverUploaded = false;
		pageIndex = 0;
		tick = 0;
		state = 0;
		useProxy = true;
		inLocalTable = false;
		activityEnabled = false;
		debugLog = new String[10];
		for(int i = 0; i < 10; i++)
			debugLog[i] = "_";

		display = currentDisplay;
		previousScreen = returnScreen;
		screenWidth = getWidth();
		screenHeight = getHeight();
		pageSize = (screenHeight - 50 - 10) / rowHeight;
		// loadFlag runs first so that uploadedBefore is known before neverUploaded is derived from
		// it below.
		loadFlag();
		// Records: 1 player name, 2 key, 3 local table, 4 timestamp, 5 field lengths
		try
		{
			RecordStore store = RecordStore.openRecordStore("score", true);
			// An empty store means a first start; the records are added in order so that each
			// record ID matches the layout noted above.
			if(store.getNumRecords() <= 0)
			{
				neverUploaded = true;
				System.out.println("no rms data");
				playerName = "";
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(byteOut);
				try
				{
					dataOut.writeUTF(playerName);
					dataOut.close();
					byteOut.close();
					byte nameBytes[] = byteOut.toByteArray();
					store.addRecord(nameBytes, 0, nameBytes.length);
				}
				catch(IOException e)
				{
				}
				// The key is stored as raw platform bytes, not as UTF.
				byte keyBytes[] = secretKey.getBytes();
				store.addRecord(keyBytes, 0, keyBytes.length);
				for(int k = 0; k < names.length; k++)
					names[k] = "\u65E0\u6570\u636E";

				for(int l = 0; l < scores.length; l++)
					scores[l] = "0";

				ByteArrayOutputStream tableOut = new ByteArrayOutputStream();
				DataOutputStream tableData = new DataOutputStream(tableOut);
				try
				{
					for(int i = 0; i < names.length; i++)
						tableData.writeUTF(names[i]);

					for(int i = 0; i < names.length; i++)
						tableData.writeUTF(scores[i]);

					tableData.close();
					tableOut.close();
					byte tableBytes[] = tableOut.toByteArray();
					try
					{
						store.addRecord(tableBytes, 0, tableBytes.length);
					}
					catch(RecordStoreNotOpenException e) { }
					catch(RecordStoreException e) { }
				}
				catch(IOException e) { }
				timeStamp = System.currentTimeMillis();
				String stamp = String.valueOf(timeStamp);
				byte stampBytes[] = stamp.getBytes();
				store.addRecord(stampBytes, 0, stampBytes.length);
				// Thirteen bytes for five rows: index 0 holds the name length, 1 the key length, 2
				// + 2i and 3 + 2i the name and score lengths of row i, and the last byte the
				// timestamp length.
				byte lengths[] = new byte[3 + names.length * 2];
				lengths[0] = (byte)playerName.length();
				lengths[1] = (byte)secretKey.length();
				lengths[3 + names.length * 2 - 1] = (byte)stamp.length();
				for(int i = 0; i < names.length; i++)
				{
					lengths[2 + i * 2] = (byte)names[i].length();
					lengths[2 + i * 2 + 1] = (byte)scores[i].length();
				}

				store.addRecord(lengths, 0, lengths.length);
				for(int i = 0; i < 5; i++)
					System.out.println(scores[i]);

			} else
			{
				if(uploadedBefore)
					neverUploaded = false;
				else
					neverUploaded = true;
				// Only the last byte of this record is used: it cuts the timestamp record to its
				// stored length before parsing. A 13-digit timestamp, for example, stores 13.
				byte lengths[] = store.getRecord(5);
				byte stampLength = lengths[lengths.length - 1];
				System.out.println(stampLength);
				try
				{
					byte nameRecord[] = store.getRecord(1);
					ByteArrayInputStream byteIn = new ByteArrayInputStream(nameRecord);
					DataInputStream dataIn = new DataInputStream(byteIn);
					playerName = dataIn.readUTF();
					byteIn.close();
					dataIn.close();
				}
				catch(InvalidRecordIDException e) { }
				catch(RecordStoreNotOpenException e) { }
				catch(RecordStoreException e) { }
				store.getRecord(2);
				byte stampRecord[] = store.getRecord(4);
				timeStamp = Long.parseLong(new String(stampRecord).substring(0, stampLength));
				try
				{
					byte tableRecord[] = store.getRecord(3);
					ByteArrayInputStream tableIn = new ByteArrayInputStream(tableRecord);
					DataInputStream tableData = new DataInputStream(tableIn);
					// Rows are read in the order written, all names and then all scores. A read
					// that throws leaves the current and later entries empty or null, and the loop
					// after the store code repairs them.
					for(int i = 0; i < names.length; i++)
					{
						names[i] = "";
						names[i] = tableData.readUTF();
					}

					for(int i = 0; i < scores.length; i++)
					{
						scores[i] = "";
						scores[i] = tableData.readUTF();
						scores[i] = scores[i].trim();
					}

					tableIn.close();
					tableData.close();
				}
				catch(InvalidRecordIDException e) { }
				catch(RecordStoreNotOpenException e) { }
				catch(RecordStoreException e) { }
			}
			store.closeRecordStore();
		}
		catch(Exception e) { }
		// Rows left unread show as on the first start
		for(int i = 0; i < names.length; i++)
			if(scores[i] == null || scores[i].length() == 0)
			{
				names[i] = "\u65E0\u6570\u636E";
				scores[i] = "0";
			}
		for(int i = 0; i < 5; i++)
			System.out.println(scores[i]);

	}

	/**
	 * Prepares the result flow for a finished game. It drops any appended row first so the table
	 * has five rows again, starts the loop thread, finds the position the score would take, and
	 * opens name entry in state 1.
	 */
	public final void showResult(int newGameId, int newScore)
	{
		pageIndex = 0;
		tick = 0;
		state = 0;
		removeLastEntry();
		entryAdded = false;
		gameId = newGameId;
		score = newScore;
		playerName = "";
		running = true;
		(new Thread(this)).start();
		// Scanning from the last row up keeps the smallest position whose score is beaten. With
		// scores 500, 400, 300, 200, 100 and a new score of 350, positions 5, 4 and 3 match, so
		// insertIndex ends at 3. A tie does not count, because the test is strictly greater.
		insertIndex = scores.length + 1;
		for(int l = scores.length; l > 0; l--)
			if(newScore > Integer.parseInt(scores[l - 1].trim()))
				insertIndex = l;

		state = 1;
		pageIndex = 0;
		uploadMode = true;
		// Only a placed score is written into the saved table; otherwise state 1 appends it as an
		// extra row.
		inLocalTable = insertIndex != scores.length + 1;
		activityEnabled = true;
		display.setCurrent(this);
	}

	/**
	 * Shows the local table for viewing without a new score. With uploadMode false, the select key
	 * downloads instead of uploading. The current state value is kept as it is.
	 */
	public final void showRanking(int newGameId)
	{
		gameId = newGameId;
		score = 0;
		pageIndex = 0;
		tick = 0;
		uploadMode = false;
		activityEnabled = false;
		removeLastEntry();
		running = true;
		(new Thread(this)).start();
		display.setCurrent(this);
	}

	/**
	 * Main loop of the screen. Each pass repaints and waits for the paint, then acts on the key
	 * stored by keyPressed for the current state. It clears the key so that one press acts once,
	 * then sleeps 100 ms. The network steps in states 2, 3 and 6 block this thread until their
	 * request ends; setting running to false ends the loop.
	 */
	public final void run()
	{
		int previousState = 0;
		while(running) 
		{
			tick++;
			// Each new state starts on its first page.
			if(previousState != state)
				pageIndex = 0;
			repaint();
			serviceRepaints();
			previousState = state;
			switch(state)
			{
			default:
				break;

			case 0:
				if(keyAction == UP && pageIndex > 0)
					pageIndex--;
				// (entryCount - 1) / pageSize is the last page index: 5 rows at 3 per page gives
				// 1, which means two pages.
				if(keyAction == DOWN && pageIndex < (entryCount - 1) / pageSize)
					pageIndex++;
				// -7 acts as the right-hand button drawn by paint and -6 as the left one. Leaving
				// drops the appended row so the table is back to five rows.
				if(keyCode == -7)
				{
					running = false;
					state = 0;
					removeLastEntry();
					display.setCurrent(previousScreen);
				}
				// In result mode, select uploads. Otherwise it downloads only when an upload is on
				// record, and else shows the notice of state 8.
				if(keyAction == FIRE || keyAction == 20 || keyCode == -6)
					if(uploadMode)
						state = 2;
					else
					if(!neverUploaded)
						state = 3;
					else
						state = 8;
				break;

			case 1:
				if(keyCode == -7)
				{
					running = false;
					state = 0;
					display.setCurrent(previousScreen);
				}
				// Confirming with a name stores the score, in the table if it placed or else as an
				// appended row, then moves on to phone entry in state 9.
				if(keyCode == -6)
					if(playerName != " " && playerName.length() != 0)
					{
						if(inLocalTable)
						{
							// Back from the phone entry, the name already in the table is replaced
							for(int j = names.length - 1; j >= insertIndex && !entryAdded; j--)
							{
								names[j] = names[j - 1];
								scores[j] = scores[j - 1];
							}

							// insertIndex is 1-based, so the array index is one less.
							names[insertIndex - 1] = playerName;
							scores[insertIndex - 1] = String.valueOf(score);
							try
							{
								// All five records are rewritten with setRecord, which needs them
								// to exist already; the constructor creates them.
								RecordStore store;
								store = RecordStore.openRecordStore("score", true);
								store.getNumRecords();
								ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
								DataOutputStream dataOut = new DataOutputStream(byteOut);
								try
								{
									dataOut.writeUTF(playerName);
									dataOut.close();
									byteOut.close();
									byte nameBytes[] = byteOut.toByteArray();
									store.setRecord(1, nameBytes, 0, nameBytes.length);
								}
								catch(IOException e) { }
								byte keyBytes[] = secretKey.getBytes();
								store.setRecord(2, keyBytes, 0, keyBytes.length);
								ByteArrayOutputStream tableOut = new ByteArrayOutputStream();
								DataOutputStream tableData = new DataOutputStream(tableOut);
								try
								{
									for(int k = 0; k < names.length; k++)
										tableData.writeUTF(names[k]);

									for(int l = 0; l < names.length; l++)
										tableData.writeUTF(scores[l]);

									tableData.close();
									tableOut.close();
									byte tableBytes[] = tableOut.toByteArray();
									try
									{
										store.setRecord(3, tableBytes, 0, tableBytes.length);
									}
									catch(RecordStoreNotOpenException e) { }
									catch(RecordStoreException e) { }
								}
								catch(IOException e) { }
								// Same length layout as in the constructor, recomputed from the
								// updated rows.
								byte lengths[] = new byte[3 + names.length * 2];
								lengths[0] = (byte)playerName.length();
								lengths[1] = (byte)secretKey.length();
								lengths[3 + names.length * 2 - 1] = (byte)String.valueOf(timeStamp).length();
								for(int i = 0; i < names.length; i++)
								{
									lengths[2 + i * 2] = (byte)names[i].length();
									lengths[2 + i * 2 + 1] = (byte)scores[i].length();
								}

								store.setRecord(5, lengths, 0, lengths.length);
								store.closeRecordStore();
							}
							catch(Exception e) { }
						}
						else
						if(!entryAdded)
						{
							// Because entryAdded is set after this, a return from state 9 does not
							// append the row a second time.
							entryCount++;
							addName("你本次积分");
							addScore(String.valueOf(score));
						}
						entryAdded = true;
						state = 9;
					} else
					{
						showNameInput();
					}
				// Select reopens the name form to change the name.
				if(keyAction == FIRE || keyAction == 20)
					showNameInput();
				break;

			case 2:
				boolean uploadFailed = false;
				// The request fields are joined with underscores in a fixed order: timestamp,
				// game, a fixed tag, score, name and key. Values go into the body as they are.
				requestData = "ZZ 0*SCO_" + timeStamp + "_" + gameId + "_N7210_" + score + "_" + playerName + "_" + secretKey;
				try
				{
					postBody = "phone=" + phone + "&str=" + requestData;
					httpPost(uploadUrl, postBody);
				}
				catch(Exception e)
				{
					uploadFailed = true;
				}
				// The response is ignored; an exception from httpPost is the only failure signal.
				// On success the flow goes straight on to download the ranking.
				if(uploadFailed)
				{
					messages = new String[3];
					messages[0] = "网络连接失败";
					messages[1] = "请检查手机设";
					messages[2] = "置，然后再试！";
					netOk = false;
					state = 4;
				} else
				{
					state = 3;
					neverUploaded = false;
				}
				break;

			case 3:
				boolean downloadFailed = false;
				String response = "";
				try
				{
					// Sends the install timestamp, the score and the game. parseRanking runs while
					// state is still 3, so the summary row it appends holds the best score and
					// best rank.
					postBody = "mc=" + timeStamp + "&score=" + score + "&gameid=" + gameId;
					response = httpPost(downloadUrl, postBody);
				}
				catch(Exception e)
				{
					downloadFailed = true;
					e.printStackTrace();
				}
				if(downloadFailed)
				{
					messages = new String[3];
					messages[0] = "网络连接失败";
					messages[1] = "请检查手机设";
					messages[2] = "置，然后再试！";
					netOk = false;
					state = 4;
				} else
				{
					netOk = true;
					parseRanking(response);
					state = 4;
				}
				break;

			case 4:
				// The activity screen opens only after a successful result flow. Clearing
				// activityEnabled lets it open once, and the text box leaves room for the title
				// and buttons.
				if((keyAction == FIRE || keyCode == -6 || keyAction == 20) && activityEnabled && netOk)
				{
					state = 5;
					activityEnabled = false;
					textWidth = screenWidth - 20;
					textHeight = (screenHeight - defaultFont.getHeight() * 2) - 57;
					clearLayout();
					layoutText(defaultFont, activityText);
				}
				// Leaving goes back to the local table rather than to the previous screen.
				if(keyCode == -7)
				{
					state = 0;
					if(netOk)
						activityEnabled = false;
					removeLastEntry();
				}
				if(keyAction == UP && pageIndex > 0)
					pageIndex--;
				// pageLimit is the last row index here, so pageLimit / pageSize is the last page.
				if(keyAction == DOWN && pageIndex < pageLimit / pageSize)
					pageIndex++;
				break;

			case 5:
				// Select moves on to the prize text, laid out in a shorter box that leaves room
				// for the phone prompt that paint draws.
				if(keyAction == FIRE || keyCode == -6 || keyAction == 20)
				{
					state = 6;
					textWidth = screenWidth - 20;
					textHeight = (screenHeight - defaultFont.getHeight() * 3) - 90;
					clearLayout();
					layoutText(defaultFont, prizeText);
				}
				if(keyCode == -7)
				{
					running = false;
					state = 0;
					removeLastEntry();
					display.setCurrent(previousScreen);
				}
				if(keyAction == UP && activityPage > 1)
					activityPage--;
				if(keyAction == DOWN && activityPage < pageCount)
					activityPage++;
				break;

			case 6:
				if(keyCode == -6)
				{
					// With no winning id, or an id that needs no phone, confirming simply exits.
					// Otherwise a phone number must be entered before the id and phone are posted.
					if(userId == 0 || userId != 0 && phoneRequired == 0)
					{
						running = false;
						state = 0;
						removeLastEntry();
						display.setCurrent(previousScreen);
					} else
					if(phone.length() == 0)
						showPhoneInput();
					else
					{
						try
						{
							postBody = "phone=" + phone + "&id=" + userId;
							httpPost(sureUrl, postBody);
						}
						catch(Exception e)
						{
							// sendOk turns false only when the post throws; state 7 shows which
							// outcome happened.
							sendOk = false;
						}
						state = 7;
					}
				}
				if((keyAction == FIRE || keyAction == 20) && userId != 0 && phoneRequired == 1)
					showPhoneInput();
				if(keyAction == UP && activityPage > 1)
					activityPage--;
				if(keyAction == DOWN && activityPage < pageCount)
					activityPage++;
				break;

			case 7:
				if(keyAction == FIRE || keyCode == -6 || keyAction == 20)
					if(sendOk)
					{
						running = false;
						state = 0;
						removeLastEntry();
						display.setCurrent(previousScreen);
					} else
					{
						// A failed send returns to the prize screen for another try, with sendOk
						// reset.
						state = 6;
						sendOk = true;
					}
				break;

			case 8:
				if(keyAction == FIRE || keyCode == -6 || keyAction == 20)
					state = 0;
				break;

			case 9:
				// Confirming with a phone number starts the upload, which sends the phone together
				// with the score; back returns to name entry.
				if(keyCode == -6)
					if(phone == "" || phone.length() == 0)
						showPhoneInput();
					else
						state = 2;
				if(keyAction == FIRE)
					showPhoneInput();
				if(keyCode == -7)
					state = 1;
				break;
			}
			// Keys are cleared after every pass, so a key with no meaning in the current state is
			// dropped.
			keyAction = 0;
			keyCode = 0;
			try
			{
				Thread.sleep(100L);
			}
			catch(Exception e) { }
			
		}
		running = false;
	}

	/**
	 * Clears the screen to the background colour, draws the screen for the current state, then
	 * draws a two-pixel frame. The arrows shift by tick % 3 pixels, so they move while more pages
	 * exist.
	 */
	public final void paint(Graphics graphics)
	{
		graphics.setColor(8623811);
		graphics.fillRect(0, 0, screenWidth, screenHeight + 20);
		graphics.setColor(0);
		String titles[];
		switch(state)
		{
		case 0:
			graphics.setColor(highlightColor);
			graphics.drawString("本地积分榜", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
			// Draws only the rows of the current page. Each row is a filled box rowHeight - 4 high
			// at y = 32 + offset * rowHeight, with the name in the upper half and the score in the
			// lower half.
			for(int i = pageIndex * pageSize; i < entryCount && i < pageIndex * pageSize + pageSize; i++)
			{
				graphics.setColor(highlightColor);
				graphics.fillRect(5, 32 + (i - pageIndex * pageSize) * rowHeight, screenWidth - 10, rowHeight - 4);
				graphics.setColor(1191025);
				graphics.drawRect(5, 32 + (i - pageIndex * pageSize) * rowHeight, screenWidth - 10, rowHeight - 4);
				graphics.setColor(0);
				// Index 5 is the appended row for an unplaced score, which gets no rank number.
				if(i != 5)
					graphics.drawString(String.valueOf(i + 1), 8, 39 + (i - pageIndex * pageSize) * rowHeight, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0);
				graphics.drawString(names[i], screenWidth / 2 + 7, 34 + (i - pageIndex * pageSize) * rowHeight, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(scores[i], screenWidth / 2 + 7, 32 + rowHeight / 2 + (i - pageIndex * pageSize) * rowHeight, Graphics.TOP | Graphics.HCENTER);
			}

			if(pageIndex > 0)
				drawArrow(screenWidth / 2, 23 + tick % 3, graphics, true);
			if(pageIndex < (entryCount - 1) / pageSize)
				drawArrow(screenWidth / 2, 20 + pageSize * rowHeight + 16 - tick % 3, graphics, false);
			if(uploadMode)
				drawButton(20, screenHeight - 22, "上传", graphics);
			else
				drawButton(20, screenHeight - 22, "查看", graphics);
			drawButton(screenWidth - 20, screenHeight - 22, "返回", graphics);
			break;

		case 9:
		case 1:
			// States 9 and 1 share one layout and differ only in the prompt and in whether the
			// phone or the name is shown.
			if(state == 9)
			{
				graphics.drawString("请输入", 20, 10, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("手机号码:", 20, 30, Graphics.TOP | Graphics.LEFT);
			} else
			{
				graphics.drawString("你的积分:", 20, 10, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(" " + score, (screenWidth - defaultFont.stringWidth(String.valueOf(score))) - 15, 10 + defaultFont.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("请输入姓名:", 20, 30 + defaultFont.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
			}
			drawButton(25, screenHeight - 22, "确定", graphics);
			drawButton(screenWidth - 20, screenHeight - 22, "返回", graphics);
			graphics.setColor(16316664);
			graphics.fillRect(5, 50 + defaultFont.getHeight() + 2, screenWidth - 10, 20);
			graphics.setColor(0);
			if(state == 9)
				graphics.drawString(phone, screenWidth / 2, 50 + defaultFont.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
			else
				graphics.drawString(playerName, screenWidth / 2, 50 + defaultFont.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
			break;

		case 2:
		case 3:
			graphics.setColor(0);
			titles = new String[] {
				"正在上传成绩", "正在查询高分"
			};
			// titles is indexed by state - 2, so state 2 picks the first entry and state 3 the
			// second.
			graphics.drawString(titles[state - 2], screenWidth / 2, screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("请稍候.....", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			break;

		case 4:
			if(!netOk)
			{
				for(int j = 0; j < messages.length; j++)
					graphics.drawString(messages[j], screenWidth / 2 + textOffset, screenHeight / 2 - 50 + j * 20, Graphics.TOP | Graphics.HCENTER);

			} else
			{
				graphics.setColor(highlightColor);
				graphics.drawString("网络积分榜", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
				// Showing a ranking marks an upload as done and saves the flag; this happens on
				// every repaint of this screen.
				uploadedBefore = true;
				saveFlag();
				// Rows run up to pageLimit inclusive, and each reads three consecutive messages
				// entries; with pageLimit 2, rows 0 to 2 read messages[0] to messages[8].
				for(int k = pageIndex * pageSize; k < pageLimit + 1 && k < pageIndex * pageSize + pageSize; k++)
				{
					graphics.setColor(highlightColor);
					graphics.fillRect(5, 32 + (k - pageIndex * pageSize) * rowHeight, screenWidth - 10, rowHeight - 4);
					graphics.setColor(1191025);
					graphics.drawRect(5, 32 + (k - pageIndex * pageSize) * rowHeight, screenWidth - 10, rowHeight - 4);
					graphics.setColor(0);
					graphics.drawString(messages[k * 3], 8 + textOffset, 39 + (k - pageIndex * pageSize) * rowHeight, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(0);
					graphics.drawString(messages[k * 3 + 1], screenWidth / 2 + 7 + textOffset, 34 + (k - pageIndex * pageSize) * rowHeight, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(messages[k * 3 + 2], screenWidth / 2 + 7 + textOffset, 32 + rowHeight / 2 + (k - pageIndex * pageSize) * rowHeight, Graphics.TOP | Graphics.HCENTER);
				}

				if(pageIndex > 0)
					drawArrow(screenWidth / 2, 23 + tick % 3, graphics, true);
				if(pageIndex < pageLimit / pageSize)
					drawArrow(screenWidth / 2, 20 + pageSize * rowHeight + 16 - tick % 3, graphics, false);
				if(activityEnabled)
					drawButton(20, screenHeight - 22, "活动", graphics);
			}
			drawButton(screenWidth - 20, screenHeight - 22, "返回", graphics);
			break;

		case 5:
			graphics.setColor(highlightColor);
			graphics.drawString("活动内容", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0);
			// Draws the current page of the activity text that state 4 laid out.
			drawLines(graphics, activityPage, itemSpacing, itemTop, activityText);
			graphics.setColor(highlightColor);
			graphics.drawString("是否参加抽奖活动", screenWidth / 2, screenHeight - 22 - 20, Graphics.TOP | Graphics.HCENTER);
			drawButton(20, screenHeight - 22, "是", graphics);
			drawButton(screenWidth - 20, screenHeight - 22, "否", graphics);
			graphics.setColor(0);
			if(activityPage > 1)
				drawArrow(screenWidth / 2, 21 + tick % 3, graphics, true);
			if(activityPage < pageCount)
				drawArrow(screenWidth / 2, (screenHeight - 20) - tick % 3, graphics, false);
			break;

		case 6:
			graphics.setColor(highlightColor);
			graphics.drawString("中奖结果", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
			drawButton(20, screenHeight - 22, "确定", graphics);
			graphics.setColor(0);
			drawLines(graphics, activityPage, itemSpacing, itemTop, prizeText);
			// The phone prompt and field appear only when the reply named a winning id that needs
			// a phone number.
			if(userId != 0 && phoneRequired != 0)
			{
				graphics.setColor(highlightColor);
				graphics.drawString("请输入手机号码", 10, (screenHeight - 50 - defaultFont.getHeight() * 2) - 3, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("方便客服联系", 10, (screenHeight - 50 - defaultFont.getHeight()) - 3, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(16316664);
				graphics.fillRect(5, screenHeight - 50, screenWidth - 10, 20);
				graphics.setColor(0);
				graphics.drawString(phone, screenWidth / 2, screenHeight - 50, Graphics.TOP | Graphics.HCENTER);
			}
			graphics.setColor(0);
			if(activityPage > 1)
				drawArrow(screenWidth / 2, 21 + tick % 3, graphics, true);
			if(activityPage < pageCount)
				drawArrow(screenWidth / 2, (screenHeight - 20) - tick % 3, graphics, false);
			break;

		case 7:
			// Index 0 is shown after a successful send, index 1 after a failed one.
			int messageIndex = sendOk ? 0 : 1;
			String results[] = {
				"客服已收到", "发送失败"
			};
			graphics.setColor(0);
			graphics.drawString(results[messageIndex], screenWidth / 2, screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
			drawButton(20, screenHeight - 22, "确定", graphics);
			break;

		case 8:
			graphics.setColor(0);
			graphics.drawString("你没有上传", screenWidth / 2, screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("过记录", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			drawButton(20, screenHeight - 22, "确定", graphics);
			break;
		}
		graphics.setColor(1191025);
		graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(16711680);
	}

	/**
	 * Only records the key; run reads and clears it on its next pass, so a second press before
	 * then replaces an unread one.
	 */
	public final void keyPressed(int i)
	{
		keyAction = getGameAction(i);
		keyCode = i;
	}

	/**
	 * Replaces names with a copy one entry longer, with s as the last entry. It is used together
	 * with addScore so that names and scores stay the same length.
	 */
	private void addName(String s)
	{
		String grown[] = new String[names.length + 1];
		String added[] = {
			s
		};
		System.arraycopy(names, 0, grown, 0, grown.length - 1);
		System.arraycopy(added, 0, grown, grown.length - 1, 1);
		names = new String[grown.length];
		System.arraycopy(grown, 0, names, 0, grown.length);
	}

	private void addScore(String s)
	{
		String grown[] = new String[scores.length + 1];
		String added[] = {
			s
		};
		System.arraycopy(scores, 0, grown, 0, grown.length - 1);
		System.arraycopy(added, 0, grown, grown.length - 1, 1);
		scores = new String[grown.length];
		System.arraycopy(grown, 0, scores, 0, grown.length);
	}

	/**
	 * Replaces names with a copy that lacks the last entry.
	 */
	private void removeLastName()
	{
		String shrunk[] = new String[names.length - 1];
		System.arraycopy(names, 0, shrunk, 0, shrunk.length);
		names = new String[shrunk.length];
		System.arraycopy(shrunk, 0, names, 0, shrunk.length);
	}

	private void removeLastScore()
	{
		String shrunk[] = new String[scores.length - 1];
		System.arraycopy(scores, 0, shrunk, 0, shrunk.length);
		scores = new String[shrunk.length];
		System.arraycopy(shrunk, 0, scores, 0, shrunk.length);
	}

	/**
	 * The guard keeps the five base rows, so only an appended sixth row is removed, and entryCount
	 * is lowered to match.
	 */
	private void removeLastEntry()
	{
		if(entryCount > 5)
		{
			entryCount--;
			removeLastName();
			removeLastScore();
		}
	}

	/**
	 * Posts body to path on the score host and returns the reply decoded as UTF-8. Connection and
	 * stream errors throw IOException to the caller, and run turns them into its failure screens;
	 * the finally block closes whatever was opened.
	 */
	private String httpPost(String path, String body)
	throws IOException
	{
		String result = null;
		HttpConnection httpconnection = null;
		OutputStream outputstream = null;
		InputStream inputstream = null;
		try
		{
			if(useProxy)
			{
				// Route through the WAP gateway, naming the real host in X-Online-Host
				httpconnection = (HttpConnection)Connector.open("http://" + gateway + path);
				httpconnection.setRequestMethod("POST");
				httpconnection.setRequestProperty("X-Online-Host", "www.scorehost.example:80");
				httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpconnection.setRequestProperty("Connection", "close");
				httpconnection.setRequestProperty("Pragma", "no-cache");
			} else
			{
				httpconnection = (HttpConnection)Connector.open("http://www.scorehost.example:80" + path);
				httpconnection.setRequestMethod("POST");
				httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpconnection.setRequestProperty("Connection", "close");
				httpconnection.setRequestProperty("Pragma", "no-cache");
			}
			// The markers record how far the request got before any exception.
			debugLog[2] = "2";
			if(httpconnection == null)
				debugLog[2] = "1";
			outputstream = httpconnection.openOutputStream();
			debugLog[3] = "3";
			// The body is encoded with the platform default charset.
			byte bodyBytes[] = body.getBytes();
			outputstream.write(bodyBytes);
			debugLog[4] = "4";
			debugLog[2] = "2";
			if(httpconnection == null)
				debugLog[2] = "1";
			inputstream = httpconnection.openInputStream();
			debugLog[4] = "5";
			if(state == 6 && state == 2)
				result = " ";
			else
			{
				// Reads in 1000-byte chunks until read returns -1, so a reply of any length is
				// collected.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte chunk[] = new byte[1000];
				do
				{
					int read;
					if((read = inputstream.read(chunk)) == -1)
						break;
					buffer.write(chunk, 0, read);
				} while(true);
				byte data[] = buffer.toByteArray();
				result = new String(data, 0, data.length, "UTF-8");
			}
		}
		finally
		{
			if(outputstream != null)
				outputstream.close();
			if(inputstream != null)
				inputstream.close();
			if(httpconnection != null)
				httpconnection.close();
		}
		return result;
	}

	/**
	 * Handles OK and Cancel on the form named by commandState and returns to the canvas; run sees
	 * the new name or phone on its next pass. For an invalid name, the alert returns to the
	 * still-open form.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		switch(commandState)
		{
		case 1:
			if(command == okCommand)
			{
				if(!validateName())
					break;
				// The name is stored trimmed; Cancel leaves the earlier value unchanged.
				playerName = nameField.getString().trim();
				display.setCurrent(this);
				inputForm = null;
			} else
			if(command == cancelCommand)
			{
				display.setCurrent(this);
				inputForm = null;
			}
			break;

		case 2:
			if(command == okCommand)
			{
				// The phone is stored as typed; the NUMERIC field allows digits only.
				phone = phoneField.getString();
				display.setCurrent(this);
				inputForm = null;
			} else
			if(command == cancelCommand)
			{
				display.setCurrent(this);
				inputForm = null;
			}
			break;
		}
	}

	/**
	 * Rejects empty names and names wider than 8 units. For example, "abc" is 3, four CJK
	 * characters make 8 and pass, and five make 10 and fail. A space counts two, since it is below
	 * '!'.
	 */
	private boolean validateName()
	{
		boolean valid = true;
		String name = nameField.getString();
		int width = 0;
		if(name.length() == 0)
			valid = false;
		// Printable ASCII counts as one, anything else as two
		for(int j = 0; j < name.length(); j++)
		{
			char c = name.charAt(j);
			if(c < '!' || c > '~')
				width += 2;
			else
				width++;
		}

		if(width > 8)
			valid = false;
		if(!valid)
		{
			Alert alert = new Alert("错误！", "用户名英文数字不超过8个字符，中文不超过4个字符，请正确输入您的用户名，然后再试！", null, null);
			alert.setTimeout(2000);
			display.setCurrent(alert);
		}
		return valid;
	}

	private void showNameInput()
	{
		// The field starts with the current name and allows 8 characters; commandState is set so
		// that commandAction treats OK as coming from the name form.
		nameField = new TextField("姓名:", playerName, 8, TextField.ANY);
		inputForm = new Form("输入姓名");
		inputForm.append(nameField);
		inputForm.append("姓名是由英文字符和数字或中文组成，英文数字不超过8个字符，中文不超过4个字符。\n");
		inputForm.addCommand(okCommand);
		inputForm.addCommand(cancelCommand);
		commandState = 1;
		display.setCurrent(inputForm);
		inputForm.setCommandListener(this);
	}

	private void showPhoneInput()
	{
		// Allows up to 11 digits and starts with the last phone number entered.
		phoneField = new TextField("手机号码:", phone, 11, TextField.NUMERIC);
		inputForm = new Form("输入手机号码");
		inputForm.append(phoneField);
		inputForm.append("手机号码是由数字组成，不超过11个字符。\n");
		inputForm.addCommand(okCommand);
		inputForm.addCommand(cancelCommand);
		commandState = 2;
		display.setCurrent(inputForm);
		inputForm.setCommandListener(this);
	}

	/**
	 * Draws a four-row triangle of widths 1, 3, 3 and 5 with its point at (x, y). An up arrow
	 * widens downward from the point, a down arrow widens upward.
	 */
	private static void drawArrow(int x, int y, Graphics graphics, boolean up)
	{
		if(up)
		{
			graphics.fillRect(x, y, 1, 1);
			graphics.fillRect(x - 1, y + 1, 3, 1);
			graphics.fillRect(x - 1, y + 2, 3, 1);
			graphics.fillRect(x - 2, y + 3, 5, 1);
		} else
		{
			graphics.fillRect(x, y, 1, 1);
			graphics.fillRect(x - 1, y - 1, 3, 1);
			graphics.fillRect(x - 1, y - 2, 3, 1);
			graphics.fillRect(x - 2, y - 3, 5, 1);
		}
	}

	/**
	 * Draws a filled box 34 wide and 20 high centred on x, outlined one pixel higher, with the
	 * label top-centred at (x, y).
	 */
	private static void drawButton(int x, int y, String s, Graphics graphics)
	{
		graphics.setColor(1191025);
		graphics.fillRect(x - 17, y - 1, 34, 20);
		graphics.setColor(16777215);
		graphics.drawRect(x - 17, y - 2, 34, 20);
		graphics.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Splits the download reply in one pass and fills messages, pageLimit, prizeText,
	 * activityText, userId and phoneRequired. Each character is routed by the markers seen so far.
	 * The first three colons and the pipes select the header fields, text after the third colon
	 * goes to the ranking list until the prize marker, and later text goes to the prize or
	 * activity part.
	 */
	private void parseRanking(String s)
	{
		if(s.length() == 0)
			return;
		char chars[] = s.toCharArray();
		int colonCount = 0;
		int pipeCount = 0;
		String bestScore = "";
		String bestRank = "";
		String rank = "";
		String rankingText = "";
		String prizeSection = "";
		String activitySection = "";
		boolean inActivity = false;
		boolean inPrize = false;
		int activityChars = 0;
		// Split the reply into header fields, the ranking list, the prize part ("P?:") and the activity part ("R?:")
		for(int j = 0; j < chars.length; j++)
		{
			// A 'P' with ':' two places later opens the prize part and skips the three marker
			// characters. The 'R' test below does the same for the activity part, which also ends
			// the prize text.
			if(j + 3 < chars.length && chars[j] == 'P' && chars[j + 2] == ':')
			{
				inPrize = true;
				j += 3;
			}
			if(j + 3 < chars.length && chars[j] == 'R' && chars[j + 2] == ':')
			{
				inActivity = true;
				j += 3;
			}
			// Only the first three colons are counted, and the character after the third one is
			// skipped.
			if(chars[j] == ':' && colonCount < 3)
			{
				colonCount++;
				if(colonCount == 3)
					j++;
				if(j >= chars.length)
					break;
			}
			if(chars[j] == '|')
				pipeCount++;
			// With one colon and one pipe seen, kept characters form the best score; with two
			// colons and one pipe, the best rank; with two colons and two pipes, the current rank.
			if(chars[j] != '|' && chars[j] != ':' && chars[j] != 'P' && chars[j] != 'T' && chars[j] != '\n' && chars[j] != '\r')
			{
				if(colonCount == 1 && pipeCount == 1)
					bestScore += chars[j];
				if(colonCount == 2 && pipeCount == 1)
					bestRank += chars[j];
				if(colonCount == 2 && pipeCount == 2)
					rank += chars[j];
			}
			if(!inPrize && colonCount == 3 && chars[j] != '\n' && chars[j] != '\r')
				rankingText += chars[j];
			if(inPrize && !inActivity && chars[j] != '\n' && chars[j] != '\r')
				prizeSection += chars[j];
			// activityChars counts characters in the activity part, and the first two are not
			// kept.
			if(inActivity)
			{
				if(chars[j] != '\n' || chars[j] != '\r')
					activityChars++;
				if(activityChars > 2)
					activitySection += chars[j];
			}
		}

		// The prize part is read as id, phone flag and text, separated by pipes. When a pipe is
		// missing, the field before it is empty and the rest is kept whole.
		int separator = prizeSection.indexOf('|');
		String idText = separator < 0 ? "" : prizeSection.substring(0, separator);
		prizeSection = prizeSection.substring(separator + 1);
		separator = prizeSection.indexOf('|');
		String phoneFlagText = separator < 0 ? "" : prizeSection.substring(0, separator);
		String prizeBody = prizeSection.substring(separator + 1);
		// Room for five ranking rows of three strings each, plus the summary row.
		messages = new String[rankCount * 4];
		if(rankingText.length() != 0)
		{
			int next = rankingText.indexOf('|');
			int count = 0;
			int end;
			// Each field before a pipe is stored in turn. For "1|Tom|900|2|Ann|800|", messages[0]
			// to messages[5] are filled and count stops at 5, so pageLimit becomes 1 and the
			// summary row then goes to row 2.
			while((end = next) >= 0 && end < rankingText.length() && count < rankCount * 3) 
			{
				messages[count] = rankingText.substring(0, end);
				rankingText = rankingText.substring(end + 1);
				next = rankingText.indexOf('|');
				if(next == -1)
					break;
				count++;
			}
			// At most fifteen fields are kept, that is five rows.
			if(count >= rankCount * 3)
				count = rankCount * 3 - 1;
			pageLimit = count / 3;
			// Which summary row is added depends on the state at the time of the call.
			if(state == 2)
			{
				pageLimit++;
				messages[pageLimit * 3] = "";
				messages[pageLimit * 3 + 1] = "您的排名：";
				messages[pageLimit * 3 + 2] = "第 " + rank;
			}
			if(state == 3)
			{
				pageLimit++;
				messages[pageLimit * 3] = "";
				messages[pageLimit * 3 + 1] = "您的最高分:" + bestScore;
				messages[pageLimit * 3 + 2] = "最高网络排名:" + bestRank;
			}
		} else
		{
			// An empty list shows a single placeholder row, with pageLimit 0.
			pageLimit = 0;
			messages[0] = " ";
			messages[1] = "目前没有玩家";
			messages[2] = "上传过成绩.";
		}
		// Empty prize or activity text is replaced by a fixed message, so the later screens always
		// have text to lay out.
		if(prizeBody.length() == 0)
			prizeText = "没有中奖".toCharArray();
		else
			try
			{
				prizeText = prizeBody.toCharArray();
			}
			catch(Exception e) { }
		if(activitySection.length() == 0)
			activityText = "没有抽奖活动".toCharArray();
		else
			try
			{
				activityText = activitySection.toCharArray();
			}
			catch(Exception e) { }
		String idValue = idText.trim();
		String phoneFlagValue = phoneFlagText.trim();
		// An empty id or phone flag means 0, which state 6 treats as no contact needed.
		if(idValue.length() == 0)
			userId = 0;
		else
			userId = Integer.parseInt(idValue);
		if(phoneFlagValue.length() == 0)
		{
			phoneRequired = 0;
		} else
		{
			phoneRequired = Integer.parseInt(phoneFlagValue);
		}
	}

	// Splits text into lines that fit textWidth and groups the lines into pages of textHeight
	private void layoutText(Font font, char text[])
	{
		// Results go to lineStart, lineEnd and pageFirstLine, with page starts given as 1-based
		// line numbers. The work arrays hold at most 100 lines and 30 pages.
		int starts[] = new int[100];
		int ends[] = new int[100];
		int pageStarts[] = new int[30];
		int pos = 0;
		int lines = 0;
		int pages = 0;
		int length = text.length;
		int height = 0;
		boolean lineBreak = false;
		while(pos < length) 
		{
			// A backslash followed by 'n' at the start of a line adds an empty line with start and
			// end 0; drawLines leaves it as a blank row.
			if(text[pos] == '\\' && pos > 0)
			{
				pos++;
				if(text[pos] == 'n')
				{
					lines++;
					ends[lines - 1] = 0;
					starts[lines - 1] = 0;
					pos++;
				}
			}
			// A CR LF pair at the start of a line also adds an empty line and its height.
			if(text[pos] == '\r' && text[++pos] == '\n')
			{
				lines++;
				ends[lines - 1] = 0;
				starts[lines - 1] = 0;
				pos++;
				height += lineHeight;
			}
			starts[lines++] = pos;
			// A page starts on the first line (height 0) or once the lines so far reach
			// textHeight, and the line just started becomes its first line.
			if(height >= textHeight || height == 0)
			{
				pages++;
				pageStarts[pages - 1] = lines;
				height = 0;
			}
			// Characters are added while the line is narrower than textWidth less the width of one
			// 'a', so a line ends before its last character would overflow.
			for(int width = font.charWidth(text[pos++]); width < textWidth - defaultFont.charWidth('a') && pos < length; width += font.charWidth(text[pos < length ? pos : length - 1]))
			{
				char c;
				if((c = text[pos++]) == '\\')
				{
					// A backslash followed by 'n' ends the line. A backslash followed by 'p' also
					// ends it and forces the next line onto a new page by setting height to
					// textHeight.
					if((c = text[pos++]) == 'n')
					{
						lineBreak = true;
						break;
					}
					if(c == 'p')
					{
						lineBreak = true;
						height = textHeight;
						break;
					}
				}
				if(c == '\r' && text[pos++] == '\n')
				{
					lineBreak = true;
					break;
				}
			}

			// After a break the end moves back two places, so the break characters are not drawn.
			ends[lines - 1] = lineBreak ? pos - 2 : pos;
			lineBreak = false;
			height += lineHeight;
		}
		// The work arrays are copied into arrays sized to the counts, which drawLines uses as
		// bounds.
		pageCount = pages;
		lineCount = lines;
		lineStart = new int[lines];
		System.arraycopy(starts, 0, lineStart, 0, lines);
		lineEnd = new int[lines];
		System.arraycopy(ends, 0, lineEnd, 0, lines);
		pageFirstLine = new int[pages];
		System.arraycopy(pageStarts, 0, pageFirstLine, 0, pages);
	}

	private void drawLines(Graphics graphics, int page, int x, int top, char text[])
	{
		int y = top;
		int line = pageFirstLine[page - 1];
		int lastLine = page < pageCount ? pageFirstLine[page] - 1 : lineCount;
		while(line <= lastLine)
		{
			int start = lineStart[line - 1];
			int end = lineEnd[line - 1];
			line++;
			int count = end - start;
			// Empty lines draw nothing but still move y down.
			if(count != 0)
				graphics.drawChars(text, start, count, x, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
		}

	}

	/**
	 * Drops the previous layout and returns to page 1. It is called before each layoutText so that
	 * paging starts at the top of the new text.
	 */
	private void clearLayout()
	{
		lineStart = null;
		lineEnd = null;
		pageFirstLine = null;
		activityPage = 1;
	}

	/**
	 * On the first start, adds a two-byte record whose first byte is 1; later, a first byte of 0
	 * sets uploadedBefore. This method only sets the flag to true and never clears it, and errors
	 * are ignored.
	 */
	private static void loadFlag()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("lxx", true);
			if(store.getNumRecords() <= 0)
			{
				byte initial[] = new byte[2];
				initial[0] = 1;
				initial[1] = 1;
				store.addRecord(initial, 0, initial.length);
			} else
			{
				byte record[] = store.getRecord(1);
				if(record[0] == 0)
					uploadedBefore = true;
			}
			store.closeRecordStore();
		}
		catch(Exception e) { }
	}

	/**
	 * Writes record 1 of the flag store, with 0 in the first byte when uploadedBefore is set and 1
	 * otherwise. setRecord needs that record to exist, which loadFlag ensures when the constructor
	 * calls it.
	 */
	private static void saveFlag()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("lxx", true);
			byte record[] = new byte[2];
			if(uploadedBefore)
				record[0] = 0;
			else
				record[0] = 1;
			record[1] = 0;
			store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		}
		catch(Exception e) { }
	}
}
