/*
 * Runs the game's screen flow on a full-screen canvas. A thread started by start() requests a
 * repaint roughly every 80 ms, and each paint first calls update, which advances a state machine
 * held in the static state field, and then draws the screen for that state. setState performs each
 * state's entry work (loading or dropping images, resetting scroll and cart values) before it
 * records prevState and the new state. Chapter data is read across several frames by advanceLoad
 * from bundled binary resources. Progress and Player.upgrades persist in a two-byte record store
 * entry through syncRecord, and key input reaches update through Keys.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so start() can hand this same object to the frame thread, whose run loop
 * drives every update and paint.
 */
public final class Game extends Canvas implements Runnable
{
	/**
	 * Set on each construction and used by quit() to shut the application down.
	 */
	public static CMIDlet	midlet;
	/**
	 * Created only by the first Game constructed; later constructions keep the existing World.
	 */
	public static World		world;

	/**
	 * State identifiers that setState, update and paint switch on; a state with no case in a
	 * switch simply does nothing there.
	 */
	public static final int		kOpenning		= 0;
	public static final int		kAbout			= 2;
	public static final int		kMainMenu		= 3;
	public static final int		kLevelSelect		= 4;
	public static final int		kInitNewGame		= 5;
	public static final int		kInGame			= 6;
	public static final int		kPause			= 7;
	public static final int		kHelp			= 9;
	public static final int		kNextChapter		= 10;
	public static final int		kGameOver		= 11;
	public static final int		kContinueConfirm	= 13;
	public static final int		kDialog			= 14;
	public static final int		kNewGameConfirm		= 15;
	public static final int		kEnding			= 16;
	public static final int		kChapterStory		= 17;
	/**
	 * The run loop stops once state equals this value and then calls quit().
	 */
	public static final int		kQuit			= -2;

	/**
	 * Counted in update calls, which the run loop paces at 80 ms or more. With ++frameTimer > 30,
	 * the opening screen gives way on the 31st update, so after about 2.5 seconds.
	 */
	public static final int		kBackgroundDelay	= 30;
	public static final int		kGameOverDelay		= 25;

	/**
	 * One slot per entry in ImageFiles.names, filled lazily by loadImage and cleared by
	 * unloadImage. Slot 4 is the shared background of the menu-like screens, and slots 5 and 6 are
	 * drawn in the bottom-left and bottom-right corners.
	 */
	public static Image[]		images			= new Image[ImageFiles.names.length];
	/**
	 * Changed through setState, but kPause's resume option and the dialog exits assign it
	 * directly. That skips the entry work and leaves prevState and menuIndex as they were.
	 */
	public static int			state			= 0;
	/**
	 * Read only by kHelp, so that leaving help returns to the pause menu when help was opened from
	 * there.
	 */
	public static int			prevState		= 0;

	/**
	 * Shared by every menu and reset to 0 by setState. In help it holds the current page rather
	 * than an item.
	 */
	public static int			menuIndex		= 0;
	/**
	 * While true, the run loop keeps cycling without updating, painting or sleeping.
	 */
	public static boolean		paused			= false;

	/**
	 * update maps the positions to actions: 0 starts a new game, 1 opens level select, 2 opens
	 * help, 3 opens the about screen and 4 quits. Position 1 is skipped while noSave is true.
	 */
	public static String		mainMenu[]		= 
	{
		"\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430",
		"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u041f\u043e\u043c\u043e\u0449\u044c",
		"\u041e\u0431 \u0438\u0433\u0440\u0435", "\u0412\u044b\u0445\u043e\u0434"
	};

	/**
	 * Positions 0 to 2 resume play, open help, or return to the main menu after saving progress.
	 */
	public static String		pauseMenu[]		= 
	{
		"\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443",
		"\u041f\u043e\u043c\u043e\u0449\u044c",
		"\u0412 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"
	};

	private Thread		thread;
	public Font				font;
	/**
	 * Used as the line spacing in drawStory and drawText. The constructor narrows it through a
	 * byte cast.
	 */
	public int				fontHeight;
	/**
	 * The highest chapter index reached. Level select offers progress + 1 entries, and each save
	 * first raises it to chapter if chapter is larger.
	 */
	public static int			progress;
	// true when no saved game exists, so "continue" is skipped in the main menu
	public static boolean		noSave;
	
	/**
	 * Drawn by drawCredits, one line every 20 pixels from y = 35.
	 */
	public final static String[] creditLines =
	{
		"\u041f\u0435\u0440\u0435\u0432\u043e\u0434: kestrel (c) 2008",
		"\u0421\u043f\u0435\u0446\u0438\u0430\u043b\u044c\u043d\u043e \u0434\u043b\u044f forum.example",
		"\u0418\u0437\u0434\u0430\u0442\u0435\u043b\u044c:",
		"Northwind - \u0434\u0438\u0441\u0442\u0440\u0438\u0431\u044c\u044e\u0442\u043e\u0440 \u041a\u0438\u0442\u0430\u044f",
		"www.northwind.example",
		"\u0422\u0435\u0445.\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430:",
		"support@northwind.example"
	};
	/**
	 * Shown by drawIntro in pages of eight lines.
	 */
	public final static String introLines[] = 
	{
		"\u0412\u0432\u0435\u0434\u0435\u043d\u0438\u0435 \u0432 \u0438\u0433\u0440\u0443:",
		"\u0414\u0438\u043d\u0430\u0441\u0442\u0438\u044f \u0425\u0430\u043d\u044c\u0448\u0443\u0439 \u0443\u0436\u0435 13",
		"\u043b\u0435\u0442 \u0432\u0435\u043b\u0430 \u0433\u0440\u0430\u0436\u0434\u0430\u043d\u0441\u043a\u0443\u044e",
		"\u0432\u043e\u0439\u043d\u0443 \u0441 \u0438\u043c\u043f\u0435\u0440\u0438\u0435\u0439 Cao.",
		"\u041f\u043e\u0441\u043b\u0435 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u044f Cao",
		"\u043d\u0430 \u0433\u0440\u0430\u0444\u0441\u0442\u0432\u043e Sun Quan,",
		"\u043a\u043e\u0430\u043b\u0438\u0446\u0438\u044f Wu Shu \u0440\u0430\u0437\u043c\u0435-",
		"\u0449\u0435\u043d\u043d\u0430\u044f \u0432 Chibi, \u043e\u0431\u044a\u044f\u0432\u0438\u043b\u0430",
		"Cao \u041c\u0438\u0440\u043e\u0432\u0443\u044e \u0412\u043e\u0439\u043d\u0443.",
		"\u0422\u0435\u0431\u044f \u0436\u0434\u0435\u0442 \u0432\u0435\u043b\u0438\u043a\u0430\u044f \u0431\u0438\u0442\u0432\u0430!",
		"\u0412\u043f\u0435\u0440\u0435\u0434 \u0433\u0435\u0440\u043e\u0439!",
		"\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435",
		"\u041a\u043b\u0430\u0432\u0438\u0448\u0438  4 / 6:",
		"\u0414\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f",
		"\u0414\u0436\u043e\u0439\u0441\u0442\u0438\u043a \u0432\u0432\u0435\u0440\u0445 \u0438\u043b\u0438 2:",
		"\u041f\u0440\u044b\u0436\u043e\u043a",
		"\u0414\u0436\u043e\u0439\u0441\u0442\u0438\u043a \u0432\u043d\u0438\u0437 \u0438\u043b\u0438 8:",
		"\u041f\u0440\u0438\u0433\u043d\u0443\u0442\u044c\u0441\u044f",
		"\u041a\u043b\u0430\u0432\u0438\u0448\u0430 1: \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043b\u0435\u0432\u043e",
		"\u041a\u043b\u0430\u0432\u0438\u0448\u0430 3: \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043f\u0440\u0430\u0432\u043e",
		"\u041a\u043b\u0430\u0432\u0438\u0448\u0430 5: \u0430\u0442\u0430\u043a\u0430",
		"\u041b\u0435\u0432\u044b\u0439 \u0441\u043e\u0444\u0442: \u043c\u0435\u043d\u044e \u0438\u0433\u0440\u044b"
	};
	/**
	 * Ceiling of length / 8. The 22 lines give 21 / 8 + 1 = 3 pages.
	 */
	private int					introPages	= (introLines.length - 1) / 8 + 1;
	public static int			frameTimer			= 0;
	/**
	 * Top y of the first story line, 178 at start. drawStory lowers it by 2 on each frame so the
	 * text scrolls upward.
	 */
	public static short			scrollY				= 400 - 222;
	/**
	 * Longest run of characters drawStory puts on one line before it forces a break, when no '|'
	 * comes first.
	 */
	public static byte			lineLimit			= 20;
	/**
	 * Set by drawStory once every line has scrolled off the top. After that drawStory draws
	 * nothing, and update leaves the story or ending.
	 */
	public static boolean		textFinished;
	/**
	 * Left edge of the loading cart, which drawCart moves 5 pixels per frame. Loading cannot
	 * finish before cartX reaches 166, which takes 34 paints (34 * 5 = 170).
	 */
	public static int			cartX;
	/**
	 * Frame of the cart strip, cycling 0 to 3. animTick advances it on every second paint.
	 */
	public static int			cartFrame;
	public static int			animTick;
	/**
	 * Level-select layout: entry i has its bottom at questTop + i * questSpacing, so entry 1 sits
	 * at 50 and entry 2 at 70.
	 */
	public static int			questTop			= 30;
	public static int			questSpacing		= 20;
	/**
	 * Guards paint against running its drawing twice at once. It is set just after update and
	 * cleared at the end of paint.
	 */
	public static boolean		painting;
	/**
	 * Set when a dialog ends with Actor.moveAfterDialog. paint then runs fadeOut each frame and
	 * applies the move once the fade completes.
	 */
	public static boolean		pendingTransition;
	public static int			transitionTimer;

	/**
	 * -1 means no chapter's animations are loaded yet, so loadAnimations treats the previous mask
	 * as empty.
	 */
	public static int			lastChapter			= -1;
	public static int			chapter;
	/**
	 * Progress marker for advanceLoad. It is 0 before a chapter load, and kChapterStory resets it
	 * to 0 so that the next load starts over.
	 */
	public static int			loadStep;
	public static byte			chapterCount;
	/**
	 * Byte positions of each chapter's scene in scenes.bin, chapterCount + 1 of them, read by
	 * loadConfig.
	 */
	public static int			sceneOffsets[];
	public static byte			animCount;
	public static byte			typeCount;
	/**
	 * One 64-bit mask per chapter, where bit n set means animation n is needed. A long therefore
	 * covers at most 64 animations.
	 */
	public static long[]		chapterMasks;
	public static byte			typeGroups[];
	/**
	 * Per-type tables read in triples by loadConfig. typeSprites gives the index into anims used
	 * to draw that type.
	 */
	public static byte			typeSprites[];
	public static byte			typeDepths[];
	public static Sprite		anims[];
	/**
	 * Wall-clock start of the current frame and its measured length, used by run to sleep for the
	 * rest of the 80 ms budget.
	 */
	public static long	frameStart;
	public static long	frameDuration;
	/**
	 * One scrolling text per chapter, split into lines at '|' by drawStory. Entry 7 is used for
	 * the ending.
	 */
	public final static String[] chapterStory =
	{
		"\u0412\u043e\u0441\u0442\u043e\u0447\u043d\u0430\u044f \u0414\u0438\u043d\u0430\u0441\u0442\u0438\u044f|\u0425\u0430\u043d\u044c\u0448\u0443\u0439, \u0443\u0436\u0435 13 \u043b\u0435\u0442 \u0432\u0435\u043b\u0430 \u0440\u0430\u0441\u0442\u043e\u0447\u0438\u0442\u0435\u043b\u044c\u043d\u0443\u044e \u0433\u0440\u0430\u0436\u0434\u0430\u043d\u0441\u043a\u0443\u044e \u0432\u043e\u0439\u043d\u0443 |\u043f\u0440\u043e\u0442\u0438\u0432 \u0438\u043c\u043f\u0435\u0440\u0438\u0438 Cao.|\u041f\u043e\u0441\u043b\u0435 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u044f Cao|\u043d\u0430 \u0433\u0440\u0430\u0444\u0441\u0442\u0432\u043e Sun|Quan, \u043a\u043e\u0430\u043b\u0438\u0446\u0438\u044f |Wu Shu \u0440\u0430\u0441\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u043d\u0430\u044f|\u0432 Chibi, \u043e\u0431\u044a\u044f\u0432\u043b\u044f\u0435\u0442 |Cao \u041c\u0438\u0440\u043e\u0432\u0443\u044e \u0432\u043e\u0439\u043d\u0443.|\u0412\u0441\u043a\u043e\u0440\u0435 \u043f\u043e\u0441\u043b\u0435 \u044d\u0442\u043e\u0433\u043e,|\u043d\u0430\u0448\u0438 \u0433\u0435\u0440\u043e\u0438 Zhou Yu \u0438|Xiao Qiao, \u0442\u0430\u0439\u043d\u043e|\u043f\u0440\u043e\u043d\u0438\u043a\u0430\u044e\u0442 \u043d\u0430 \u0431\u043e\u0440\u0442|\u0441\u0443\u0434\u043d\u0430 Cao...|",
		"\u0422\u0435\u043c \u0432\u0440\u0435\u043c\u0435\u043d\u0435\u043c \u0430\u0440\u043c\u0438\u044f|Cao, \u043f\u043e\u0442\u0435\u0440\u043f\u0435\u0432|\u043f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u043f\u043e\u0434 Buji,|\u043f\u043e\u0442\u0435\u0440\u044f\u043b\u0430|\u043f\u0440\u0435\u0438\u043c\u0443\u0449\u0435\u0441\u0442\u0432\u0430 \u0434\u043e\u0431\u044b\u0442\u044b\u0435|\u0440\u0430\u043d\u0435\u0435, \u0438 \u0431\u043e\u0440\u044f\u0441\u044c \u0441|\u0433\u043e\u043b\u043e\u0434\u043e\u043c \u0438|\u0440\u0430\u0437\u0440\u0430\u0437\u0438\u0432\u0448\u0435\u0439\u0441\u044f|\u044d\u043f\u0438\u0434\u0435\u043c\u0438\u0435\u0439 \u0447\u0443\u043c\u044b,|\u043f\u043e\u0441\u0442\u0435\u043f\u0435\u043d\u043d\u043e \u043e\u0442\u0441\u0442\u0443\u043f\u0430\u043b\u0430|\u0441 \u0441\u0435\u0432\u0435\u0440\u0430 \u0440\u0435\u043a\u0438 \u042f\u043d\u0446\u0437\u044b|\u0432 \u0441\u0442\u043e\u0440\u043e\u043d\u0443 Chongqing,|\u043f\u043e\u0434\u0433\u043e\u043d\u044f\u0435\u043c\u0430\u044f|\u0441\u0438\u043b\u0430\u043c\u0438 \u043a\u043e\u0430\u043b\u0438\u0446\u0438\u0438 \u0432\u043e|\u0433\u043b\u0430\u0432\u0435 \u0430\u0440\u043c\u0438\u0438|Jiajiang. \u0412 \u044d\u0442\u043e|\u0432\u0440\u0435\u043c\u044f, Huang-\u0421\u0438\u043b\u0430\u0447|\u0438  Xiao Qiao \u043d\u0430|\u0441\u0443\u0434\u043d\u0435 Cao \u043a\u0440\u0430\u043b\u0438\u0441\u044c \u0432|\u0433\u043e\u0440\u043e\u0434 Chongqing...|",
		"Xiao Qiao|\u0431\u043b\u0430\u0433\u043e\u043f\u043e\u043b\u0443\u0447\u043d\u043e|\u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0435\u0442\u0441\u044f \u0432 Wu|Jun, \u0441\u043e\u043e\u0431\u0449\u0430\u0435\u0442 \u043e|\u043f\u043b\u0430\u043d\u0430\u0445 Cao.|\u0413\u0443\u0431\u0435\u0440\u043d\u0430\u0442\u043e\u0440 Zhuge|Liang \u0434\u0430\u0435\u0442 \u0443\u043a\u0430\u0437\u0430\u043d\u0438\u044f:|\u0434\u043b\u044f \u0430\u0442\u0430\u043a\u0438 \u043d\u0430 Cao,|\u043f\u043e\u0441\u0442\u0440\u043e\u0438\u0442\u044c|\u043e\u0433\u043d\u0435\u043c\u0435\u0442\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u0435|\u043e\u0440\u0443\u0434\u0438\u044f. \u0412\u0441\u0435 \u0433\u043e\u0442\u043e\u0432\u043e|\u043a\u0440\u043e\u043c\u0435 \u043e\u0434\u043d\u043e\u0433\u043e \u0432\u0430\u0436\u043d\u043e\u0433\u043e|\u044d\u043b\u0435\u043c\u0435\u043d\u0442\u0430. \u041d\u0430 \u0445\u043e\u043b\u043c\u0435|Qixing \u043d\u0443\u0436\u043d\u043e|\u043f\u043e\u0441\u0442\u0440\u043e\u0438\u0442\u044c|\u0437\u0430\u0433\u0440\u0430\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435|\u0443\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u0438\u044f.|\u0413\u0443\u0431\u0435\u0440\u043d\u0430\u0442\u043e\u0440|\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0442\u0443\u0434\u0430,|\u0447\u0442\u043e\u0431 \u043b\u0438\u0447\u043d\u043e|\u043a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0440\u043e\u0432\u0430\u0442\u044c|\u0445\u043e\u0434 \u0440\u0430\u0431\u043e\u0442...|",
		"\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0432|\u043f\u043b\u0430\u043d\u044b Zhuge Liang,|Zhou Yu \u0438|Huang-\u0421\u0438\u043b\u0430\u0447 \u043d\u0430\u043d\u0435\u0441\u043b\u0438|\u0441\u043e\u043a\u0440\u0443\u0448\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439|\u0443\u0434\u0430\u0440 \u043f\u043e \u0432\u0440\u0430\u0433\u0443.|\u0411\u043e\u043b\u044c\u0448\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e|\u043a\u043e\u0440\u0430\u0431\u043b\u0435\u0439 \u0431\u044b\u043b\u043e|\u043f\u043e\u0442\u043e\u043f\u043b\u0435\u043d\u043e.|Huang-\u0421\u0438\u043b\u0430\u0447 \u0438|Xiao Quao \u0440\u0435\u0448\u0430\u044e\u0442|\u043f\u0440\u043e\u043d\u0438\u043a\u043d\u0443\u0442\u044c \u043d\u0430|\u0444\u043b\u0430\u0433\u043c\u0430\u043d\u0441\u043a\u0438\u0439|\u043a\u043e\u0440\u0430\u0431\u043b\u044c, \u0432 \u043d\u0430\u0434\u0435\u0436\u0434\u0435|\u043e\u0442\u044b\u0441\u043a\u0430\u0442\u044c Cao...|",
		"Huang-\u0421\u0438\u043b\u0430\u0447|\u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0435\u0442\u0441\u044f \u0432|\u0431\u0430\u0437\u0438\u0440\u0443\u044e\u0449\u0438\u0439\u0441\u044f \u043d\u0430|\u0431\u0435\u0440\u0435\u0433\u0443 \u043b\u0430\u0433\u0435\u0440\u044c.|\u0413\u043b\u0430\u0432\u043d\u044b\u0435 \u0441\u0438\u043b\u044b|\u043a\u043e\u0430\u043b\u0438\u0446\u0438\u0438 \u0444\u043b\u043e\u0442\u0430|\u0430\u0442\u0430\u043a\u0443\u044e\u0442 \u044e\u0436\u043d\u044b\u0439 \u0431\u0435\u0440\u0435\u0433|\u0440\u0435\u043a\u0438 \u042f\u043d\u0446\u0437\u044b \u0433\u0434\u0435|\u0440\u0430\u0441\u043f\u043e\u043b\u0430\u0433\u0430\u043b\u0441\u044f \u043b\u0430\u0433\u0435\u0440\u044c|Cao. Cao \u0432\u0438\u0434\u0438\u0442, \u0447\u0442\u043e|\u0435\u0433\u043e \u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435|\u043f\u043e\u0434 \u0443\u0433\u0440\u043e\u0437\u043e\u0439, \u0438|\u043d\u0435\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u043e \u043f\u043e\u043a\u0438\u0434\u0430\u0435\u0442|\u043f\u043e\u043b\u0435 \u0431\u0438\u0442\u0432\u044b.|\u041a\u043e\u0430\u043b\u0438\u0446\u0438\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442|\u043f\u0440\u0435\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u043d\u0438\u0435...|",
		"\u0412 \u043a\u043e\u043d\u0435\u0446 \u0440\u0430\u0437\u0431\u0438\u0442\u0430\u044f|\u0430\u0440\u043c\u0438\u044f Cao \u0442\u0435\u0440\u044f\u0435\u0442|\u0432\u0435\u0441\u044c \u0441\u0432\u043e\u0439 \u043f\u043e\u0442\u0435\u043d\u0446\u0438\u0430\u043b,|\u0438 \u0432\u044b\u043d\u0443\u0436\u0434\u0435\u043d\u0430|\u043e\u0442\u0441\u0442\u0443\u043f\u0430\u0442\u044c \u0432 \u043f\u0435\u0448\u0435\u043c|\u043f\u043e\u0440\u044f\u0434\u043a\u0435. \u041e\u0434\u043d\u0430\u0436\u0434\u044b|\u043e\u043d\u0430 \u0441\u0431\u0438\u043b\u0430\u0441\u044c \u0441 \u043f\u0443\u0442\u0438,|\u0441\u0442\u043e\u043b\u043a\u043d\u0443\u0432\u0448\u0438\u0441\u044c \u0441|\u0441\u0438\u043b\u044c\u043d\u044b\u043c\u0438 \u0432\u0435\u0442\u0440\u0430\u043c\u0438 \u0438|\u0442\u044f\u0436\u0435\u043b\u044b\u043c \u0434\u043e\u0436\u0434\u0435\u043c,|\u0434\u043e\u0440\u043e\u0433\u0438 \u043f\u0440\u0435\u0432\u0440\u0430\u0442\u0438\u043b\u0438\u0441\u044c|\u0432 \u0433\u0440\u044f\u0437\u043d\u043e\u0435 \u043c\u0435\u0441\u0438\u0432\u043e,|\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0435 \u043b\u0438\u0448\u044c \u0434\u043b\u044f|\u043a\u0430\u0432\u0430\u043b\u0435\u0440\u0438\u0438. \u041f\u043e \u043f\u0443\u0442\u0438,|\u0432\u043e\u0438\u043d\u044b \u0442\u043e\u043f\u0442\u0430\u043b\u0438 \u0441\u0430\u043c\u0438|\u0441\u0435\u0431\u044f, \u043d\u0435\u0441\u044f|\u043c\u043d\u043e\u0433\u043e\u0447\u0438\u0441\u043b\u0435\u043d\u043d\u044b\u0435|\u0436\u0435\u0440\u0442\u0432\u044b...|",
		"Cao \u043f\u043e\u0432\u0435\u0440\u0436\u0435\u043d.|\u0421\u0438\u043b\u044b \u043a\u043e\u0430\u043b\u0438\u0446\u0438\u0438 \u0434\u0435\u0440\u0436\u0430\u0442|\u0442\u0435\u043c\u043f \u0433\u043e\u0440\u044f\u0447\u0438\u043c|\u043f\u0440\u0435\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u043d\u0438\u0435\u043c|\u0432\u0440\u0430\u0433\u0430, \u0440\u0430\u0441\u0448\u0438\u0440\u044f\u044f \u0441\u0432\u043e\u0438|\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f, \u043f\u0440\u0435\u0441\u043b\u0435\u0434\u0443\u044f|\u0435\u0433\u043e \u0434\u0430\u043b\u0435\u043a\u043e \u0437\u0430|\u043e\u043a\u0440\u0430\u0438\u043d\u044b \u0433\u0440\u0430\u043d\u0438\u0446\u044b...|",
		"\u041c\u0438\u0440\u043e\u0432\u0430\u044f \u0412\u043e\u0439\u043d\u0430 \u0431\u044b\u043b\u0430|\u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430, \u0434\u043b\u044f Cao|\u0434\u0430\u043d\u043d\u044b\u0439 \u0443\u0440\u043e\u043a \u043e\u043a\u0430\u0437\u0430\u043b\u0441\u044f|\u043f\u043e\u043b\u043d\u044b\u043c \u043f\u0440\u043e\u0432\u0430\u043b\u043e\u043c \u0438|\u043f\u043e\u0442\u0435\u0440\u0435\u0439 \u0430\u0440\u043c\u0438\u0438, \u043e\u043d|\u0431\u044b\u043b \u0438\u0437\u0433\u043d\u0430\u043d \u0432 \u0441\u0432\u043e\u0435|\u0433\u0440\u0430\u0444\u0441\u0442\u0432\u043e Jingzhou;|Sun Quan \u0438 Liu Bei,|\u0433\u0440\u0430\u0444\u0441\u0442\u0432\u0430 \u0432\u0445\u043e\u0434\u0438\u0432\u0448\u0438\u0435|\u0432 \u043a\u043e\u0430\u043b\u0438\u0446\u0438\u044e|\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u043b\u0438|\u0441\u043e\u043f\u0440\u043e\u0442\u0438\u0432\u043b\u044f\u0442\u044c\u0441\u044f Cao;|\u043c\u0438\u0440 \u043f\u043e\u0441\u0442\u0435\u043f\u0435\u043d\u043d\u043e|\u0441\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043b \u0442\u0440\u0438|\u0441\u0442\u043e\u043b\u043f\u0430 \u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f.|"
	};

	/**
	 * Construction already enters kOpenning. That loads the opening images, the config tables and
	 * the saved record, and sets the player's health before the thread starts.
	 */
	public Game(CMIDlet midlet)
	{
		Game.midlet = midlet;
		if (world == null) world = new World(this);
				
		setState(kOpenning);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// The byte cast keeps only the low 8 bits of the font height.
		fontHeight = (byte) font.getHeight();
	}

	public final void start()
	{
		// Full-screen mode is set before the thread starts, so the first frame draws at the full
		// size.
		setFullScreenMode(true);
		thread = new Thread(this);
		thread.start();
	}

	private static void quit()
	{
		// The MIDlet's cleanup runs first, and notifyDestroyed then tells the platform it may end
		// the application.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Runs the entry work for newState while state still holds the old value, then resets
	 * menuIndex and frameTimer and records the previous state. Code placed in a case therefore
	 * still sees the old state.
	 */
	public static void setState(int newState)
	{
		switch (newState)
		{
		case kOpenning:
			// Image 0 is the opening picture; slots 4, 5 and 6 stay loaded for the menu screens
			// that follow.
			loadImage(0);
			loadImage(4);
			loadImage(5);
			loadImage(6);
			// Must run before any chapter load, because advanceLoad and its helpers index
			// sceneOffsets, chapterMasks and the type tables that this fills.
			loadConfig();
			// syncRecord(false) also loads progress and Player.upgrades when a record exists, so it must
			// run before the line below uses Player.upgrades.
			if (!syncRecord(false)) noSave = true;
			else noSave = false;

			// maxHp is derived from the saved Player.upgrades. For example, upgrades = 2 gives 100 + 32 = 132.
			World.player.maxHp = (short) (100 + Player.upgrades * 16);
			// Starts the player at full health.
			World.player.hp = World.player.maxHp;
			break;
		case kMainMenu:
			// Swaps the opening picture for the menu picture. Repeat visits are harmless because
			// loadImage skips a slot that is already filled.
			unloadImage(0);
			loadImage(2);
			break;
		case kInitNewGame:
			// A new load replaces the menu picture with images 1 and 3; drawCart draws image 3 as
			// its strip. The story scroll and cart position are reset for the loading and story
			// screens that follow.
			unloadImage(2);
			loadImage(1);
			loadImage(3);
			scrollY = 400 - 222;
			textFinished = false;
			cartX = 0;
			cartFrame = 0;
			break;
		case kInGame:
			// Once play starts, a save counts as present, so the main menu stops skipping position
			// 1. The cart strip is released here.
			noSave = false;
			World.reset();
			unloadImage(3);
			break;
		case kDialog:
			// Position 0 of every dialog line holds the speaker digit, so text starts at position
			// 1.
			textStart = 1;
			break;
		case kEnding:
			// The ending text starts lower than the chapter story text, at y = 208.
			scrollY = 416 - 208;
			textFinished = false;
			Keys.clear();
			break;
		default:
			break;
		}

		// These run for every target state, so each screen starts on its first item and its delay
		// starts from zero.
		menuIndex = 0;
		frameTimer = 0;
		prevState = state;
		state = newState;
	}

	private static void drawCredits(Graphics g)
	{
		// Every screen assumes a 176 x 208 display, with 88 as the horizontal centre.
		g.setClip(0, 0, 176, 208);
		g.drawImage(images[4], 0, 0, 0);
		g.setColor(0x00FFFFFF);
		g.drawString("Battle of Chibi Three Ends" , 88, 10, Graphics.TOP | Graphics.HCENTER);
		for (int i=0; i<creditLines.length; i++)
		{
			g.drawString(creditLines[i], 88, 35 + 20 * i, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawIntro(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.drawImage(images[4], 0, 0, 0);
		// Wraps an out-of-range page left by navigateMenu. With 3 pages, -1 becomes (-1 + 3) % 3 =
		// 2 and 3 becomes 0.
		if (menuIndex >= introPages || menuIndex < 0) menuIndex = (menuIndex + introPages) % introPages;
		int first = menuIndex * 8;
		g.setColor(255, 255, 255);
		for (int i = 0; i < 8; i++)
		{
			// The last page may hold fewer than eight lines; the loop stops at the end of
			// introLines.
			if (first + i >= introLines.length) break;
			g.drawString(introLines[first + i], 88, 23 + i * 19, Graphics.TOP | Graphics.HCENTER);
		}
		// Page counter and arrow labels share the row 25 pixels above the bottom edge.
		g.drawString("" + (menuIndex + 1) + "/" + introPages, 138, 208 - 25, Graphics.TOP | Graphics.HCENTER);
		g.drawString("<<", 78, 208 - 25, Graphics.TOP | Graphics.HCENTER);
		g.drawString(">>", 98, 208 - 25, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawPauseMenu(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.drawImage(images[4], 0, 0, 0);
		// Centres the items around y = 104. With a 16-pixel font each item takes 22 pixels, so y =
		// 104 - (22 * 3) / 2 = 71.
		int y = 104 - (g.getFont().getHeight() + 6) * pauseMenu.length/2;

		for (int i = 0; i < pauseMenu.length; i++)
		{
			g.setColor(0x00FFFFFF);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString(pauseMenu[i], 88, y, Graphics.TOP | Graphics.HCENTER);

			// The selected item is drawn a second time in cyan over its white copy.
			if (i == menuIndex)
			{
				g.setColor(0x0000FFFF);
				g.drawString(pauseMenu[i], 88, y, Graphics.TOP | Graphics.HCENTER);
			}

			y += g.getFont().getHeight() + 6;
		}

	}

	/**
	 * Draws the visible part of a story text and scrolls it. It cuts txt into lines at each '|',
	 * or after lineLimit characters, and places line n at scrollY + n * fontHeight within the clip
	 * from top to bottom. Each call moves the text up 2 pixels until all of it has scrolled off
	 * the top.
	 */
	private void drawStory(Graphics g, String txt, int top, int bottom)
	{
		if (textFinished) return;
		g.setColor(255, 255, 255);
		int line = 0;
		g.setClip(0, top, 176, bottom - top);
		int b = 0;
		int e = 0;
		for (e = 0; e < txt.length(); e++)
		{
			// After a forced break b is set to e, so the character at e starts the next line. A
			// '|' is skipped by setting b to e + 1.
			if (txt.charAt(e) == '|' || e >= b + lineLimit || e == txt.length() - 1)
			{
				// Only lines with some part between -fontHeight and 198 are drawn; the rest are
				// counted but skipped.
				if (scrollY + line * fontHeight > -fontHeight && scrollY + line * fontHeight < 198)
					g.drawSubstring(txt, b, e - b, 88, scrollY + line * fontHeight, Graphics.TOP | Graphics.HCENTER);
				line++;
				// Counting stops once a line would start below 218. The finish test below can then
				// pass only after the last line has come into range.
				if (scrollY + line * fontHeight > 218) break;
				if (txt.charAt(e) == '|') b = e + 1;
				else b = e;
			}
		}
		// With fontHeight 16 the story is done when scrollY + line * 16 < -16, that is, when the
		// bottom of the last line is above the screen.
		if (scrollY + line * fontHeight < -fontHeight) textFinished = true;
		else scrollY -= 2;

		g.setClip(0, 0, 176, 208);
		// A bottom-left label drawn over the story.
		g.drawString("\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", 0, 208, Graphics.BOTTOM | Graphics.LEFT);

	}

	private static void drawCart(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.drawImage(images[4], 0, 0, 0);

		// The clip is a 62-pixel window at cartX. The strip is shifted left by cartFrame * 64, so
		// frame 2 shows columns 128 to 189 of image 3.
		g.setClip(cartX, 0, 62, 208);
		animTick++;
		g.drawImage(images[3], cartX - cartFrame * 64, 208 - 1, Graphics.BOTTOM | Graphics.LEFT);
		cartX += 5;
		// The frame changes on every second paint and wraps from 3 back to 0.
		if (animTick % 2 == 0)
		{
			if (++cartFrame > 3) cartFrame = 0;
		}
	}

	private static void drawLevelSelect(Graphics g)
	{

		g.setClip(0, 0, 176, 208);
		g.drawImage(images[4], 0, 0, 0);
		g.setColor(0x00FFFFFF);
		// Lists entries 1 to progress + 1. With progress 2, three entries are drawn at y = 50, 70
		// and 90.
		for (int i = 1; i <= progress + 1; i++)
			g.drawString("\u0417\u0430\u0434\u0430\u043d\u0438\u0435 " + i, 88, questTop + i * questSpacing, Graphics.BOTTOM | Graphics.HCENTER);
		// setColor(255) is pure blue. The selected entry is redrawn in blue over its white copy.
		g.setColor(255);
		g.drawString("\u0417\u0430\u0434\u0430\u043d\u0438\u0435 " + (menuIndex + 1), 88, questTop + (menuIndex + 1) * questSpacing, Graphics.BOTTOM | Graphics.HCENTER);

		g.drawImage(images[5], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(images[6], 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Per-frame logic for the current state. paint calls it before drawing, so a state change made
	 * here is drawn in the same paint.
	 */
	private void update()
	{

		switch (state)
		{
		case kOpenning:
			// The opening screen needs no key; it advances once frameTimer passes
			// kBackgroundDelay.
			if (++frameTimer > kBackgroundDelay)
			{
				setState(kMainMenu);
			}
			break;

		case kAbout:
			if (Keys.pressed(8192))
			{
				setState(kMainMenu);
			}
			break;

		case kMainMenu:
			// Key bits 4 and 8 move through the five items with wrap-around. While noSave is set,
			// position 1 is skipped in both directions: moving up from 2 lands on 1 and is pushed
			// to 0, and moving down from 0 lands on 1 and is pushed to 2.
			if (Keys.pressed(4))
			{
				menuIndex = menuIndex <= 0 ? mainMenu.length - 1 : --menuIndex;

				if (noSave && menuIndex == 1) menuIndex = 0;
			}
			else if (Keys.pressed(8))
			{
				menuIndex = menuIndex >= mainMenu.length - 1 ? 0 : ++menuIndex;

				if (noSave && menuIndex == 1) menuIndex = 2;
			}

			// Either of the bits 16384 and 4096 confirms the shown item.
			if (Keys.pressed(16384) || Keys.pressed(4096))
			{
				if (menuIndex == 0)
				{
					// an existing save is about to be overwritten, so ask first
					if (!noSave)
					{
						setState(kNewGameConfirm);
					}
					else
					{
						setState(kInitNewGame);
					}
				}
				else if (menuIndex == 1)
				{
					setState(kLevelSelect);
				}
				else if (menuIndex == 2)
				{
					setState(kHelp);
				}
				else if (menuIndex == 3)
				{
					setState(kAbout);
				}
				else if (menuIndex == 4)
				{
					setState(kQuit);
				}
			}
			break;
		case kLevelSelect:
			// Only chapters up to progress + 1 can be chosen. goToChapter starts the load, or the
			// ending if the index is past the last chapter.
			navigateMenu(progress + 1);
			if (Keys.pressed(16384) || Keys.pressed(4096)) goToChapter(menuIndex);
			else if (Keys.pressed(8192)) setState(kMainMenu);
			break;
		case kInitNewGame:
			int status;
			// advanceLoad does one step per frame. The story starts only when the load reports 100
			// and the cart has crossed, so the loading screen lasts at least as long as the cart
			// animation.
			if ((status = advanceLoad()) == 100 && cartX >= 166)
			{
				setState(kChapterStory);
				// The story scroll is reset after setState, the reached chapter is saved, and
				// Keys.clear stops the confirming press from also skipping the story.
				scrollY = 400 - 222;
				textFinished = false;
				progress = progress < chapter ? chapter : progress;
				syncRecord(true);
				Keys.clear();
			}
			break;
		case kInGame:
			// Actors update only while this state is active, so pausing freezes them.
			World.updateActors();
			if (Keys.pressed(4096))
				setState(kPause);	
			break;
		case kPause:
			navigateMenu(pauseMenu.length);
			if (Keys.pressed(16384) || Keys.pressed(4096))
			{
				// Resuming assigns state directly, so it skips setState's World.reset and resumes
				// play exactly where it stopped.
				if (menuIndex == 0) state = kInGame;
				else if (menuIndex == 1) setState(kHelp);
				else if (menuIndex == 2)
				{
					// Leaving to the menu saves the furthest chapter reached, so level select
					// offers it next time.
					setState(kMainMenu);
					progress = progress < chapter ? chapter : progress;
					syncRecord(true);
				}
			}
			break;
		case kHelp:
			// Help uses the page count as its menu size; drawIntro reads menuIndex as the page.
			navigateMenu(introPages);
			if (Keys.pressed(8192))
			{
				// prevState was recorded when help was entered, so this returns to wherever help
				// was opened from.
				if (prevState == kPause) setState(kPause);
				else setState(kMainMenu);
			}
			break;
		case kNextChapter:
			// Runs on the first update in this state and moves straight on. goToChapter leads to a
			// load, or to the ending after the last chapter.
			goToChapter(chapter + 1);
			break;
		case kGameOver:
			if (++frameTimer > kGameOverDelay)
			{
				setState(kMainMenu);
			}
			break;
		case kContinueConfirm:
			if (Keys.pressed(4096))
			{
				// Restores saved world state in slot 0 before resetting and re-entering play.
				// Chapters 3 and 5 restart Actor.timeLimitStart at the same time.
				World.restoreState(0);
				World.reset();
				setState(kInGame);
				if (chapter == 3 || chapter == 5) Actor.timeLimitStart = System.currentTimeMillis();
			}
			else if (Keys.pressed(8192))
			{
				// Declining the retry also saves the furthest chapter before the main menu.
				setState(kMainMenu);
				progress = progress < chapter ? chapter : progress;
				syncRecord(true);
			}
			break;
		case kDialog:
			if (Keys.pressed(16384))
			{
				// textEnd is where the last drawText stopped. If text remains past it, the next
				// press shows the following page; otherwise it moves to the next line up to
				// dialogLast, and after that the dialog ends.
				if (textEnd < dialogs[chapter][dialogIndex].length() - 1) textStart = textEnd;
				else
				{
					if (dialogIndex < dialogLast)
					{
						dialogIndex++;
						// Each new dialog line starts after its speaker digit.
						textStart = 1;
					}
					else
					{
						// When Actor.moveAfterDialog is set, the state change happens in paint, after fadeOut
						// finishes. The transition then waits for the fade.
						if (Actor.moveAfterDialog)
						{
							pendingTransition = true;
						}
						else
						{
							// Actor.sideReached makes the end of a dialog start the time limit and
							// clears the flag, so it starts only once.
							if (Actor.sideReached)
							{
								Actor.timeLimitStart = System.currentTimeMillis();
								Actor.sideReached = false;
							}

							// Keys.clear stops the closing press from reaching the actors. The
							// hint then shows for 50 paints.
							Keys.clear();
							state = kInGame;
							hintTimer = 50;
						}
					}
				}
			}
			break;
		case kNewGameConfirm:
			if (Keys.pressed(16384) || Keys.pressed(4096))
			{
				// A new game resets Player.upgrades and the derived value before the save is overwritten,
				// so the stored record matches the fresh game.
				Player.upgrades = 0;
				World.player.maxHp = (short) (100 + Player.upgrades * 16);
				World.player.hp = World.player.maxHp;
				syncRecord(true);
				// Chapter 0 is set only after the save, so the saved progress is the value held
				// before this new game.
				chapter = 0;
				setState(kInitNewGame);
			}
			else if (Keys.pressed(8192)) setState(kMainMenu);
			break;
		case kEnding:
			// The ending returns to the menu when its text has scrolled away or on bit 4096,
			// saving the furthest chapter first.
			if (textFinished || Keys.pressed(4096))
			{
				setState(kMainMenu);
				progress = progress < chapter ? chapter : progress;
				syncRecord(true);
			}
			break;
		case kChapterStory:
			if (textFinished || Keys.pressed(4096))
			{
				// loadStep is reset here, so the next chapter's advanceLoad starts from its first
				// step.
				setState(kInGame);
				loadStep = 0;
				textFinished = false;
			}
			break;
		default:
			break;
		}
	}

	private static void goToChapter(int c)
	{
		// c ranges from 0 to chapterCount - 1. Any larger index, such as chapter + 1 after the
		// last chapter, shows the ending.
		if (c < chapterCount)
		{
			chapter = c;
			setState(kInitNewGame);
		}
		else
		{
			setState(kEnding);
		}
	}

	public final void hideNotify()
	{
		// When the canvas is hidden during play, the game goes to the pause menu, so play does not
		// continue unseen.
		if (state == kInGame) setState(kPause);
	}

	/**
	 * Moves menuIndex by one among count items, wrapping at both ends. With count 3, moving up
	 * from 0 gives 2 and moving down from 2 gives 0. It tests key bits 5 and 10, where the main
	 * menu tests 4 and 8, and returns true only for an upward move.
	 */
	private static boolean navigateMenu(int count)
	{
		if (Keys.pressed(5))
		{
			menuIndex = menuIndex == 0 ? count - 1 : --menuIndex;
			return true;
		}
		if (Keys.pressed(10)) menuIndex = menuIndex == count - 1 ? 0 : ++menuIndex;
		return false;
	}

	public final void paint(Graphics g)
	{
		g.setFont(font);
		// State logic runs inside paint, once for each repaint that the run loop requests.
		update();  
		// A paint that starts while another is still drawing returns after update without drawing.
		if (painting) return;
		painting = true;
		 
		switch (state)
		{
		case kOpenning:
			// The opening picture is centred by its own size on the 176 x 208 screen.
			g.drawImage(images[0], (176 - images[0].getWidth()) / 2, (208 - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
			break;
		case kAbout:
			drawCredits(g);
			break;
		case kMainMenu:
			g.drawImage(images[2], (176 - images[2].getWidth()) / 2, (208 - images[2].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x00FFFFFF);
			// The main menu shows only the current item's label, centred on the bottom edge.
			g.drawString(mainMenu[menuIndex], 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case kLevelSelect:
			drawLevelSelect(g);
			break;
		case kInitNewGame:
			drawCart(g);
			break;
		case kInGame:
			world.paint(g);
			// The hint is drawn twice, in black and then in white one pixel up and left, giving a
			// drop shadow. It shows for hintTimer paints.
			if (hintTimer > 0 && hintIndex >= 0)
			{
				g.setClip(0, 0, 176, 208);
				hintTimer--;
				drawText(g, hints[hintIndex], 0, 88, 84, Graphics.BOTTOM | Graphics.HCENTER, 0x000000);
				drawText(g, hints[hintIndex], 0, 87, 83, Graphics.BOTTOM | Graphics.HCENTER, 0x00FFFFFF);
			}
			if (lost)
			{
				g.setClip(0, 0, 176, 208);
				g.setColor(0x00FF0000);
				g.drawString("\u041f\u0440\u043e\u0432\u0430\u043b! Zhuge \u0443\u0431\u0438\u0442.|", 88, 84, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		case kPause:
			drawPauseMenu(g);
			break;
		case kHelp:
			drawIntro(g);
			break;
		case kGameOver:
			// fillScreen leaves the clip at the full screen and restores the old colour, which is
			// why the colour is set again just after.
			fillScreen(g, 0);
			g.setColor(0x00FFFFFF);
			g.drawString("GAME  OVER", 88, 100, Graphics.TOP | Graphics.HCENTER);
			break;
		case kContinueConfirm:
			g.setClip(0, 0, 176, 208);
			g.drawImage(images[4], 0, 0, 0);
			g.setColor(0x00FFFFFF);
			g.drawString("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0438\u0433\u0440\u0443?", 88, 104, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(images[5], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(images[6], 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case kDialog:
			drawDialog(g);
			// fadeOut in stretch mode darkens the screen over seven paints. On the paint where it
			// returns true, the pending move is carried out and play resumes.
			if (pendingTransition && fadeOut(g, true))
			{
				pendingTransition = false;
				Keys.clear();
				state = kInGame;
				hintTimer = 50;

				// The player's position is set in 8.8 fixed point, scaled by TileMap.tileHeight. Spawn offsets
				// below use the same units (2560 = 10 << 8).
				World.player.x = (0 * TileMap.tileHeight) << 8;
				// The player is placed at tile column 0, row 18. The camera is aimed and the tile
				// buffer moved at once, so the first play frame shows the new spot.
				World.player.y = (18 * TileMap.tileHeight) << 8;
				World.player.aimCamera();
				World.updateCamera(false);
				if (TileMap.loaded) TileMap.moveBuffer(World.cameraX, World.cameraY, true);

				Actor.moveAfterDialog = false;

				Actor shotA, shotB, shotC;
				(shotA = Actor.spawn(31, 6, World.player.x, World.player.y - 25600, false)).velX = 2304;
				shotA.velY = shotA.velX;
				(shotB = Actor.spawn(31, 6, World.player.x + 2560, World.player.y - 35840, false)).velX = 2560;
				shotB.velY = shotB.velX;
				(shotC = Actor.spawn(31, 6, World.player.x + 10240, World.player.y - 46080, false)).velX = 2816;
				shotC.velY = shotC.velX;

				// Set to 30 at the same moment as the move.
				transitionTimer = 30;

				World.player.clearFlags(0x80000008);
			}
			break;
		case kNewGameConfirm:
			g.setClip(0, 0, 176, 208);
			g.drawImage(images[4], 0, 0, 0);
			g.setColor(0x00FFFFFF);
			g.drawString("\u041d\u0430\u0447\u0430\u0442\u044c \u043d\u043e\u0432\u0443\u044e \u0438\u0433\u0440\u0443?", 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(images[5], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(images[6], 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case kEnding:
			g.setClip(0, 0, 176, 208);
			g.drawImage(images[4], 0, 0, 0);
			// The ending uses the whole screen height, while a chapter story is clipped to the
			// band from 0 to 178.
			drawStory(g, chapterStory[7], 0, 208);
			break;
		case kChapterStory:
			g.setClip(0, 0, 176, 208);
			g.drawImage(images[4], 0, 0, 0);
			drawStory(g, chapterStory[chapter], 0, 400 - 222);
			break;
		default:
			break;
		}

		// The clip is reset to the tile map's view size before the next frame.
		g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
		painting = false;

	}

	// Loads one step of the chapter per call; returns 100 when done
	private static int advanceLoad()
	{
		// Each call does one step and moves loadStep on: 0 to 10 unloads the world, 10 to 20 loads
		// the tile map, 20 to 40 loads animations, 60 to 70 loads the scene, and the final step
		// restores world slot 1 and reports 100. The steps to 60 and 80 do nothing, so a full load
		// takes seven calls.
		if (loadStep < 10)
		{
			World.unload(false);
			loadStep = 10;
		}
		else if (loadStep < 20)
		{
			TileMap.load(chapter);
			loadStep = 20;
		}
		else if (loadStep < 40)
		{
			loadAnimations(chapter, lastChapter);
			loadStep = 40;
			// lastChapter is updated only after its animations have loaded, so the next diff is
			// taken against this chapter.
			lastChapter = chapter;
		}
		else if (loadStep < 60)
		{
			loadStep = 60;
		}
		else if (loadStep < 70)
		{
			loadScene(chapter);
			loadStep = 70;
		}
		else if (loadStep < 80)
		{
			loadStep = 80;
		}
		else
		{
			World.restoreState(1);
			loadStep = 100;
		}
		return loadStep;
	}

	/**
	 * Reads one chapter's actor data from scenes.bin, starting at that chapter's byte offset.
	 * After a short and an int that are skipped, it reads an actor count, that many + 1 int byte
	 * offsets, and the actor data as shorts. World.initialActorData must already be at least as
	 * long as the data read, or the arraycopy throws.
	 */
	private static void loadScene(int c)
	{
		DataInputStream dis = null;

		try
		{
			dis = new DataInputStream("".getClass().getResourceAsStream("/res/scenes.bin"));
			dis.skipBytes(sceneOffsets[c]);
			dis.readShort();
			dis.readInt();
			World.actorCount = dis.readShort();
			World.actorSlots = new short[World.actorCount];
			int offsets[] = new int[World.actorCount + 1];
			World.actorOffsets = new short[World.actorCount + 1];
			World.actorCellMasks = new long[World.actorCount];
			// There are actorCount + 1 offsets; the final one is the total data size. Byte offsets are
			// halved into short indices.
			for (int i = 0; i < offsets.length; i++)
			{
				offsets[i] = dis.readInt();
				World.actorOffsets[i] = (short) (offsets[i] >> 1);
			}
			// The data size is the final offset halved. A final offset of 120 bytes gives 60
			// shorts.
			World.actorData = new short[offsets[World.actorCount] >> 1];
			for (int i = 0; i < World.actorData.length; i++)
				World.actorData[i] = dis.readShort();
			System.arraycopy(World.actorData, 0, World.initialActorData, 0, World.actorData.length);

			dis.close();
		}
		catch (Exception e)
		{
			// A failure is only printed, so World keeps whatever arrays were set before it.
			e.printStackTrace();
		}
	}

	/**
	 * Reads config.bin in this order: a chapter count byte, chapterCount + 1 scene offsets, an
	 * animation count byte, one mask per chapter, a type count byte, then one sprite, depth and
	 * group byte per type. Counts are signed bytes, so a file must keep them at 127 or below.
	 */
	private static void loadConfig()
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream("".getClass().getResourceAsStream("/res/config.bin"));
			chapterCount = dis.readByte();
			sceneOffsets = new int[chapterCount+1];
			for (int i = 0; i < sceneOffsets.length; i++)
				sceneOffsets[i] = dis.readInt();
			animCount = dis.readByte();
			anims = new Sprite[animCount];
			chapterMasks = new long[chapterCount];
			for (int i = 0;i < chapterMasks.length; i++)
				chapterMasks[i] = dis.readLong();
			// Frame table parts
			typeCount = dis.readByte();
			typeSprites = new byte[typeCount];
			typeDepths = new byte[typeCount];
			typeGroups = new byte[typeCount];
			for (int i = 0; i < typeCount; i++)
			{
				typeSprites[i] = dis.readByte();
				typeDepths[i] = dis.readByte();
				typeGroups[i] = dis.readByte();
			}

			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Loads only the animations the new chapter needs that the previous one did not have
	private static void loadAnimations(int chapter, int last)
	{
		// The XOR keeps bits that differ between the two chapters, and the AND keeps only those
		// the new chapter needs. With last mask 0110 and new mask 0011, the XOR gives 0101 and the
		// AND gives 0001, so only animation 0 is loaded. Animations both chapters share stay in
		// anims as they are.
		long mask = (last == -1 ? 0 : chapterMasks[last]) ^ chapterMasks[chapter];
		long load = mask & chapterMasks[chapter];
		if (load != 0)
		{
			DataInputStream dis = null;
			short indCount;
			int offsets[];
			try
			{
				dis = new DataInputStream("".getClass().getResourceAsStream("/res/animation.bin"));
				// animation.bin starts with a count and count + 1 int offsets, followed by each
				// animation's bytes in order. The loop reads offsets[n + 1] for every n below
				// animCount, so the file's count must be at least animCount.
				indCount = dis.readShort();
				offsets = new int[indCount + 1];
				for (int n = 0; n < offsets.length; n++)
					offsets[n] = dis.readInt();
				for (int n = 0; n < animCount; n++)
				{
					if ((load & (1L << n)) != 0) anims[n] = Sprite.load(dis);
					else dis.skipBytes(offsets[n + 1] - offsets[n]);
				}
				dis.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static void fillScreen(Graphics g, int color)
	{
		// The colour is saved and restored, but the clip is left at the full screen.
		int oldColor = g.getColor();
		g.setClip(0, 0, 176, 208);
		g.setColor(color);
		g.fillRect(0, 0, 176, 208);
		g.setColor(oldColor);
	}

	public final void run()
	{
		// Each frame advances Keys, repaints and waits with serviceRepaints, so update and drawing
		// finish inside the timed span. The thread then sleeps out the rest of 80 ms, capping the
		// rate at 12.5 frames per second.
		while (state != kQuit)
		{
			if (!paused)
			{
				frameStart = System.currentTimeMillis();
				Keys.nextFrame(); 
				repaint();
				serviceRepaints(); 
				frameDuration = System.currentTimeMillis() - frameStart;
				// A frame that took 80 ms or more gets no sleep. A negative span from a clock
				// change also gets none.
				if (frameDuration >= 0 && frameDuration < 80)
				{
					try
					{
						Thread.sleep(80 - frameDuration);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// Measured again after the sleep, so the value includes the wait.
				frameDuration = System.currentTimeMillis() - frameStart;
			}
		}

		quit();
	}

	public final void keyPressed(int keyCode)
	{
		// Keys.bitOf turns the device key code into a bit, so held keeps one bit for each key that
		// is down.
		int key = Keys.bitOf(keyCode);

		Keys.held |= key;
		if (Debug.enabled) System.out.print("press -----> ");
		Keys.change(Keys.held);
	}

	public final void keyReleased(int keyCode)
	{
		int key = Keys.bitOf(keyCode);

		// Only the released key's bit is cleared, so keys held at the same time stay set.
		Keys.held &= ~key;
		if (Debug.enabled) System.out.print("release <----- ");
		Keys.change(Keys.held);
	}

	private static boolean loadImage(int index)
	{
		// Returns true when the slot is valid and holds an image after the call. It returns false
		// for an index out of range or a failed load, leaving that slot null.
		if (index >= 0 && index < ImageFiles.names.length)
		{
			if (images[index] == null)
			{
				try
				{
					// Paths are built from the name table, so index n loads "/image/" + names[n] +
					// ".png".
					images[index] = Image.createImage("/image/" + ImageFiles.names[index] + ".png");
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println("load Image error ,index is:  " + index);
					return false;
				}

			}
			return true;
		}
		return false;
	}

	private static boolean unloadImage(int index)
	{
		if (index >= 0 && index < ImageFiles.names.length)
		{
			// The reference is dropped and a garbage collection is requested, even when the slot
			// was already empty.
			if (images[index] != null) images[index] = null;
			System.gc();
			return true;
		}
		return false;
	}
	
	// Saves or loads progress and Player.upgrades; returns whether a record already existed
	public static boolean syncRecord(final boolean write)
	{
		boolean hasRecord = false;
		RecordStore store = null;
		try
		{
			// Opens the "chibi" store, creating it if absent. Only the first record the
			// enumeration returns is read or overwritten.
			store = RecordStore.openRecordStore("chibi", true);
			final RecordEnumeration e = store.enumerateRecords(null, null, false);
			// Checked before any write, so the first save of all returns false and a later save
			// returns true.
			hasRecord = e.hasNextElement();
			if (write)
			{
				// The save is two bytes, so progress and Player.upgrades are truncated to the byte range on
				// write.
				byte[] a = new byte[2];
				int index = 0;
				a[index++] = (byte) Game.progress;
				a[index++] = (byte) Player.upgrades;
				// An existing record is overwritten in place; otherwise the first record is added.
				if (e.hasNextElement()) store.setRecord(e.nextRecordId(), a, 0, a.length);
				else store.addRecord(a, 0, a.length);
			}
			else if (e.hasNextElement())
			{
				byte[] r;
				int index = 0;
				r = store.getRecord(e.nextRecordId());
				// Bytes are read back with sign extension: a stored progress of 200 returns as
				// -56.
				Game.progress = r[index++];
				Player.upgrades = r[index++];					
			}
			// Store errors end the try quietly, and the method then reports only what it found
			// before the error.
			e.destroy();
		}
		catch (final Exception re)
		{
		}
		try
		{
			// The close has its own try, so the store is closed even after a failure above.
			if (store != null) store.closeRecordStore();
		}
		catch (final Exception re)
		{
		}

		return hasRecord;
	}
	
	/**
	 * dialogIndex is the current line of dialogs[chapter], up to dialogLast. textStart and textEnd
	 * mark the character range of the page now showing.
	 */
	public static int		dialogIndex;
	public static int		dialogLast;
	public static int		textStart;
	public static int		textEnd;
	
	// The first character of each line is the speaker index into speakerNames
	public static final String[][]	dialogs		= new String[][]
	{
		{
			"1\u041d\u0430\u0448\u0438 \u0432\u043e\u043e\u0440\u0443\u0436\u0435\u043d\u043d\u044b\u0435|\u0441\u0438\u043b\u044b \u043f\u043e\u0441\u0442\u0430\u0432\u0438\u043b\u0438|\u0437\u0430\u0434\u0430\u0447\u0443 \u0434\u043e\u0431\u0440\u0430\u0442\u044c\u0441\u044f \u0434\u043e|Cao, \u0438\u043d\u0430\u0447\u0435 \u0435\u0449\u0435 \u0434\u043e\u043b\u0433\u043e|\u0431\u0443\u0434\u0435\u0442 \u043c\u0438\u0440 \u0432|\u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0438 \u0442\u0440\u0435\u0432\u043e\u0433\u0438. |",
			"0\u042f \u043f\u0440\u043e\u0431\u0435\u0440\u0443\u0441\u044c \u0441 \u044d\u0442\u0438\u043c|\u043a\u043e\u0440\u0430\u0431\u043b\u0435\u043c \u0432 \u043b\u0430\u0433\u0435\u0440\u044c|Cao, \u043e\u043d \u043a\u0430\u043a \u0440\u0430\u0437 \u0442\u0443\u0434\u0430|\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442\u0441\u044f.|",
			"1\u0416\u0435\u043b\u0442\u044b\u0439 \u0433\u0435\u043d\u0435\u0440\u0430\u043b|\u0438\u043c\u0435\u0435\u0442 \u043d\u0430 \u044d\u0442\u043e\u043c|\u043a\u043e\u0440\u0430\u0431\u043b\u0435 \u0432\u043d\u0443\u0448\u0438\u0442\u0435\u043b\u044c\u043d\u0443\u044e|\u043e\u0445\u0440\u0430\u043d\u0443, \u043d\u043e \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e|\u043a\u043e\u0435 \u043a\u0442\u043e \u043e\u043a\u0430\u0436\u0435\u0442 \u043d\u0430\u043c|\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443.|",
			"0OK. |",
			"2\u041b\u0435\u0434\u0438 \u0441\u044e\u0434\u0430!|"
		}, 
		{
			"2\u0414\u0430\u0432\u043d\u043e Cao \u043d\u0435|\u043e\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u043b \u043f\u043e\u0431\u0435\u0434\u0443 \u0432|\u0432\u043e\u0434\u043d\u044b\u0445 \u0441\u0440\u0430\u0436\u0435\u043d\u0438\u044f\u0445.|\u0422\u0435\u043f\u0435\u0440\u044c Cao \u0441\u043e\u0431\u0438\u0440\u0430\u0435\u0442|\u043e\u0442\u0440\u044f\u0434\u044b \u0432 Chongqing,|\u0438 \u044f \u043d\u0435 \u0437\u043d\u0430\u044e, \u0447\u0442\u043e \u0437\u0430|\u0438\u0434\u0435\u0438 \u0432\u0438\u0442\u0430\u044e\u0442 \u0432 \u0435\u0433\u043e|\u0431\u0435\u0437\u0443\u043c\u043d\u043e\u0439 \u0433\u043e\u043b\u043e\u0432\u0435.|",
			"0\u0413\u0443\u0431\u0435\u0440\u043d\u0430\u0442\u043e\u0440 \u0434\u0430\u043b|\u0437\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u0440\u043e\u043a\u0440\u0430\u0441\u0442\u044c\u0441\u044f|\u0432 \u0441\u0442\u0430\u043d Cao, \u0447\u0442\u043e\u0431\u044b|\u0440\u0430\u0441\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u044c \u043f\u043b\u0430\u043d\u044b|\u0432\u0440\u0430\u0433\u0430 \u0438 \u0446\u0435\u043b\u044c \u0435\u0433\u043e|\u043f\u0435\u0440\u0435\u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0439.|",
			"2\u041b\u0435\u0434\u0438, \u0432\u044b \u0441\u043e\u0431\u0438\u0440\u0430\u0435\u0442\u0435\u0441\u044c|\u043e\u0434\u043d\u0430 \u043f\u0440\u043e\u0431\u0440\u0430\u0442\u044c\u0441\u044f \u0432|\u043b\u043e\u0433\u043e\u0432\u043e \u043a \u044d\u0442\u043e\u043c\u0443|\u0434\u044c\u044f\u0432\u043e\u043b\u0443? \u0412\u044b \u0445\u043e\u0440\u043e\u0448\u043e|\u043f\u043e\u0434\u0443\u043c\u0430\u043b\u0438??|",
			"0\u0412 \u0441\u0432\u043e\u0435\u0439 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438|\u044f \u043d\u0435 \u0441\u043e\u043c\u043d\u0435\u0432\u0430\u044e\u0441\u044c, \u043d\u0435|\u043c\u043d\u043e\u0433\u0438\u0435 \u043b\u044e\u0434\u0438 \u0441\u043c\u043e\u0433\u0443\u0442|\u043f\u0440\u043e\u0442\u0438\u0432\u043e\u0441\u0442\u043e\u044f\u0442\u044c|\u044d\u0444\u0444\u0435\u043a\u0442\u0430\u043c  Jiangdong,|\u043a\u043e\u0442\u043e\u0440\u044b\u043c\u0438 \u044f \u0432\u043b\u0430\u0434\u0435\u044e.|",
			"2\u041b\u0435\u0434\u0438, \u0432\u044b|\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e|\u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0430\u044f|\u0436\u0435\u043d\u0449\u0438\u043d\u0430-\u0413\u0435\u0440\u043e\u0439!|\u041d\u0430\u0434\u0435\u044e\u0441\u044c, \u0447\u0442\u043e \u0435\u0449\u0435|\u0443\u0432\u0438\u0436\u0443 \u0432\u0430\u0441 \u0436\u0438\u0432\u043e\u0439 \u0438|\u043d\u0435\u0432\u0440\u0435\u0434\u0438\u043c\u043e\u0439!|",
			"0\u0422\u044b \u0442\u043e\u0436\u0435 \u043f\u043e\u0431\u0435\u0440\u0435\u0433\u0438|\u0441\u0435\u0431\u044f.|",
			"7\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435!|\u041f\u0440\u0435\u043c\u044c\u0435\u0440-\u043c\u0438\u043d\u0438\u0441\u0442\u0440|Chuan Ling,|\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442 \u043a \u043d\u0430\u043c \u043d\u0430|\u043f\u043e\u043c\u043e\u0449\u044c \u0446\u0435\u043f\u044c \u0441\u0432\u043e\u0438\u0445|\u043a\u043e\u0440\u0430\u0431\u043b\u0435\u0439.|",
			"6\u041f\u0440\u0435\u043c\u044c\u0435\u0440-\u043c\u0438\u043d\u0438\u0441\u0442\u0440|\u043c\u0443\u0434\u0440\u044b\u0439! \u041f\u043e\u0431\u0435\u0434\u0430 \u043f\u043e\u0434|Buji \u0440\u0430\u0441\u0441\u043b\u0430\u0431\u0438\u043b\u0430 \u0438\u0445,|\u043d\u0430\u0434\u043e \u043d\u0430\u043d\u0435\u0441\u0442\u0438 \u0443\u0434\u0430\u0440 \u043f\u043e|Wu Jun \u0433\u0434\u0435 \u043d\u0430\u0441 \u043d\u0435|\u0436\u0434\u0443\u0442!|",
			"0(! \u042d\u0442\u0438 \u0432\u0430\u0436\u043d\u044b\u0435|\u0432\u043e\u0435\u043d\u043d\u044b\u0435 \u0441\u0432\u0435\u0434\u0435\u043d\u0438\u044f|\u043d\u0443\u0436\u043d\u043e \u043f\u043e\u0431\u044b\u0441\u0442\u0440\u0435\u0435|\u0441\u043e\u043e\u0431\u0449\u0438\u0442\u044c|\u0433\u0443\u0431\u0435\u0440\u043d\u0430\u0442\u043e\u0440\u0443)|",
			"6?!|\u041a\u0442\u043e \u0437\u0434\u0435\u0441\u044c?! \u041a\u0442\u043e-\u0442\u043e|\u043e\u0442\u0432\u0430\u0436\u0438\u043b\u0441\u044f|\u043f\u0440\u043e\u043a\u0440\u0430\u0441\u0442\u044c\u0441\u044f \u0441\u044e\u0434\u0430!|",
			"0(!! \u041c\u0435\u043d\u044f \u0437\u0430\u043c\u0435\u0442\u0438\u043b\u0438!)|(\u041d\u0438\u043a\u0430\u043a\u0438\u0445 \u043f\u0443\u0442\u0435\u0439 \u043a|\u043e\u0442\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u044e,|\u0435\u0434\u0438\u043d\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0448\u0430\u043d\u0441 -|\u044d\u0442\u043e \u0432\u044b\u0436\u0438\u0442\u044c!)|"
		}, 
		{
			"1\u041f\u043e \u043d\u0430\u0448\u0438\u043c \u0441\u0432\u0435\u0434\u0435\u043d\u0438\u044f\u043c,|\u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435 Cao|\u043e\u0436\u0438\u0434\u0430\u0435\u0442\u0441\u044f \u0441\u0435\u0433\u043e\u0434\u043d\u044f. |",
			"0\u0414\u0430, \u043a\u0430\u043a \u0434\u043e\u043b\u043e\u0436\u0438\u043b\u0430|\u043d\u0430\u0448\u0430 \u0440\u0430\u0437\u0432\u0435\u0434\u043a\u0430, \u0435\u0433\u043e|\u0432\u043e\u0435\u043d\u043d\u044b\u0435 \u043a\u043e\u0440\u0430\u0431\u043b\u0438 \u0443\u0436\u0435|\u043d\u0430\u043f\u0440\u0430\u0432\u0438\u043b\u0438\u0441\u044c \u0432 \u043d\u0430\u0448\u0443|\u0441\u0442\u043e\u0440\u043e\u043d\u0443. \u041d\u0443 \u0447\u0442\u043e \u0436,|\u043f\u043e\u0441\u043c\u043e\u0442\u0440\u0438\u043c \u043a\u0430\u043a \u043e\u043d\u0438|\u0431\u0443\u0434\u0443\u0442 \u0433\u043e\u0440\u0435\u0442\u044c.|",
			"1\u0413\u0443\u0431\u0435\u0440\u043d\u0430\u0442\u043e\u0440 Zhuge|Liang \u043f\u0440\u043e\u0441\u0438\u0442|\u0441\u043e\u043e\u0431\u0449\u0438\u0442\u044c \u0435\u043c\u0443 \u043d\u0430|\u0432\u043e\u0441\u0442\u043e\u0447\u043d\u043e\u0435 \u043f\u043e\u0431\u0435\u0440\u0435\u0436\u044c\u0435|\u043e \u0442\u043e\u043c, \u043a\u0430\u043a \u0442\u043e\u043b\u044c\u043a\u043e|\u043a\u043e\u0440\u0430\u0431\u043b\u0438 \u043f\u043e\u043a\u0430\u0436\u0443\u0442\u0441\u044f \u043d\u0430|\u0433\u043e\u0440\u0438\u0437\u043e\u043d\u0442\u0435 ... |",
			"8\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435!|\u041b\u0430\u0433\u0435\u0440\u044f \u0433\u043e\u0441\u043f\u043e\u0434\u0438\u043d\u0430|Zhuge \u043e\u043a\u0440\u0443\u0436\u0435\u043d\u044b,|\u043e\u043d \u043d\u0430 \u0433\u0440\u0430\u043d\u0438 \u0441\u043c\u0435\u0440\u0442\u0438!|",
			"0\u042f \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044e\u0441\u044c \u043d\u0430|\u043f\u043e\u043c\u043e\u0449\u044c \u0433\u043e\u0441\u043f\u043e\u0434\u0438\u043d\u0443|Zhuge!|",
			"3\u0420\u0430\u0434 \u0432\u0430\u0441 \u0432\u0438\u0434\u0435\u0442\u044c \u044e\u043d\u0430\u044f|\u043b\u0435\u0434\u0438. \u0421\u043e\u043e\u0431\u0449\u0438\u0442\u0435 \u0432|\u043b\u0430\u0433\u0435\u0440\u044c, \u0441\u043a\u043e\u0440\u043e \u0432\u0435\u0442\u0435\u0440|\u043f\u0435\u0440\u0435\u043c\u0435\u043d\u0438\u0442\u0441\u044f \u0432|\u0441\u0442\u043e\u0440\u043e\u043d\u0443 \u0432\u0440\u0430\u0433\u0430, \u044d\u0442\u043e|\u0441\u0430\u043c\u044b\u0439 \u0431\u043b\u0430\u0433\u043e\u043f\u0440\u0438\u044f\u0442\u043d\u044b\u0439|\u043c\u043e\u043c\u0435\u043d\u0442 \u0434\u043b\u044f \u0430\u0442\u0430\u043a\u0438|\u043d\u0430\u0448\u0438\u043c\u0438 \u043e\u0440\u0443\u0434\u0438\u044f\u043c\u0438.|",
			"0\u0414\u0430, \u044f \u0443\u0431\u0435\u0434\u0438\u043b\u0430\u0441\u044c, \u0447\u0442\u043e|\u044d\u0442\u0438 \u043c\u0430\u0448\u0438\u043d\u044b \u043c\u043e\u0433\u0443\u0442|\u0431\u044b\u0442\u044c \u0432\u044b\u0441\u043e\u043a\u043e\u043a\u043b\u0430\u0441\u0441\u043d\u043e\u0439|\u0437\u0430\u0449\u0438\u0442\u043e\u0439 \u043e\u0442 \u0432\u0440\u0430\u0433\u0430. \u041d\u043e|\u0441\u043f\u0435\u0440\u0432\u0430 \u044f \u0434\u043e\u043b\u0436\u043d\u0430|\u0441\u043f\u0430\u0441\u0442\u0438 \u0432\u0430\u0441.|",
			"3\u041e\u0441\u0442\u043e\u0440\u043e\u0436\u043d\u043e, \u0432\u0440\u0430\u0433\u0438|\u0441\u043a\u043e\u0440\u043e \u0430\u0442\u0430\u043a\u0443\u044e\u0442!|"
		}, 
		{
			"2Cao \u0445\u0438\u0442\u0440\u0435\u0446, \u0435\u0433\u043e \u043d\u0435|\u043e\u043a\u0430\u0437\u0430\u043b\u043e\u0441\u044c \u043d\u0430 \u044d\u0442\u043e\u043c|\u043a\u043e\u0440\u0430\u0431\u043b\u0435! |",
			"0\u041d\u043e \u0435\u0433\u043e \u0433\u0435\u043d\u0435\u0440\u0430\u043b\u044b \u0431\u044b\u043b\u0438|\u043d\u0435\u043e\u0431\u044b\u0447\u0430\u0439\u043d\u043e \u0445\u0440\u0430\u0431\u0440\u044b,|\u0442\u0435 \u043d\u0435 \u043c\u0435\u043d\u0435\u0435 \u043c\u044b|\u043e\u0434\u0435\u0440\u0436\u0430\u043b\u0438 \u043f\u043e\u0431\u0435\u0434\u0443! \u042d\u0442\u043e|\u0441\u0443\u0434\u043d\u043e \u0442\u0430\u043a\u0436\u0435 \u043d\u0430\u0447\u0430\u043b\u043e|\u0433\u043e\u0440\u0435\u0442\u044c, \u043d\u0430\u043c \u043d\u0443\u0436\u043d\u043e|\u043e\u0442\u0441\u0442\u0443\u043f\u0438\u0442\u044c, \u0435\u0441\u043b\u0438 \u043c\u044b|\u043d\u0435 \u0445\u043e\u0442\u0438\u043c \u043f\u043e\u0439\u0442\u0438 \u0441 \u043d\u0438\u043c|\u043a\u043e \u0434\u043d\u0443.|",
			"2\u0414\u0430, \u043d\u0430\u0434\u043e \u0443\u0445\u043e\u0434\u0438\u0442\u044c, \u043d\u043e|\u043c\u044b \u0432\u0441\u0435 \u0440\u0430\u0432\u043d\u043e \u043e\u0442\u044b\u0449\u0435\u043c|\u044d\u0442\u043e\u0433\u043e \u0445\u0438\u0442\u0440\u043e\u0433\u043e \u043b\u0438\u0441\u0430,|\u043d\u0435 \u0434\u043e\u043b\u0433\u043e \u0435\u043c\u0443|\u043e\u0441\u0442\u0430\u043b\u043e\u0441\u044c!|",
			"6\u0422\u0435\u0431\u0435 \u043d\u0435 \u0441\u043f\u0430\u0441\u0442\u0438\u0441\u044c!|",
			"0\u0422\u043e\u043b\u044c\u043a\u043e \u0447\u0435\u0440\u0435\u0437 \u0442\u0432\u043e\u0439|\u0442\u0440\u0443\u043f!|"
		}, 
		{
			"0\u0427\u0442\u043e\u0431\u044b \u043f\u0440\u0435\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u044c|Cao, \u044f \u0434\u043e\u043b\u0436\u043d\u0430 \u043f\u0440\u043e\u0439\u0442\u0438|\u0447\u0435\u0440\u0435\u0437 \u044d\u0442\u043e\u0442 \u0433\u043e\u0440\u043e\u0434.|"
		}, 
		{
			"1Cao \u0443\u0436\u0435 \u0431\u043b\u0438\u0437\u043a\u043e.|\u0421\u043a\u043e\u0440\u0435\u0435, \u0441\u043a\u043e\u0440\u0435\u0435 \u0432|\u043f\u0440\u0435\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u043d\u0438\u0435!|",
			"0OK! |"
		}, 
		{
			"0Cao, \u043f\u0440\u0438\u0448\u0435\u043b \u043a\u043e\u043d\u0435\u0446|\u0442\u0432\u043e\u0435\u0439 \u0438\u043c\u043f\u0435\u0440\u0438\u0438!|",
			"4\u0422\u044b.. \u0422\u044b..| Zhou Yu \u043f\u043e\u0441\u043b\u0430\u043b|\u0436\u0435\u043d\u0449\u0438\u043d\u0443? \u0421\u0435\u0433\u043e\u0434\u043d\u044f|\u0442\u0432\u043e\u0439 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u0434\u0435\u043d\u044c,|\u0434\u043e\u0440\u043e\u0433\u0430\u044f!|",
			"5\u041c\u043e\u0439 \u0433\u043e\u0441\u043f\u043e\u0434\u0438\u043d, \u044f|\u0440\u0430\u0437\u0431\u0435\u0440\u0443\u0441\u044c \u0441 \u044d\u0442\u043e\u0439|\u0436\u0435\u043d\u0449\u0438\u043d\u043e\u0439, \u043e\u043d\u0430|\u0431\u043e\u043b\u044c\u0448\u0435 \u0432\u0430\u0441 \u043d\u0435|\u043f\u043e\u0442\u0440\u0435\u0432\u043e\u0436\u0438\u0442.|",
			"5\u041a\u0430\u043a \u0436\u0435 \u0442\u0430\u043a ... | \u043f\u0440\u0435\u043c\u044c\u0435\u0440-\u043c\u0438\u043d\u0438\u0441\u0442\u0440 ...|... \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c ...|... ...|"
		}
	};
	
	/**
	 * Draws the world, then the speaker's name with a one-pixel black shadow and the speaker's
	 * portrait, then a 40-pixel box along the bottom. The box has a 2-pixel brown border and a
	 * black inside. The page of text from textStart goes inside it, and the returned position is
	 * stored in textEnd for update.
	 */
	private void drawDialog(Graphics g)
	{
		world.paint(g);
		g.setClip(0, 0, 176, 208);
		// Character.digit reads the leading digit as the index into speakerNames.
		int chara = Character.digit(dialogs[chapter][dialogIndex].charAt(0),10);
		
		g.setColor(0);
		g.drawString(speakerNames[chara], 31, 208 - 39, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0x00FFFFFF);
		g.drawString(speakerNames[chara], 30, 208 - 40, Graphics.BOTTOM | Graphics.LEFT);
		// Portraits are types 41 and above, with speaker 8 sharing speaker 7's: speaker 0 uses
		// type 41 and speaker 8 uses type 48.
		if (chara == 8) chara = 7;
		chara += 41;
		anims[typeSprites[chara]].drawSprite(g, 0, 0, 0, 208 - 40, false);
		
		g.setColor(103, 44, 20);
		g.fillRect(0, 208 - 40, 176, 40);
		g.setColor(0);
		g.fillRect(2, 208 - 40 + 2, 176 - 4, 40 - 4);
		g.setClip(0, 0, 176, 208);
		textEnd = drawText(g, dialogs[chapter][dialogIndex], textStart, 5, 208 - 40, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF);
	}
	
	// Draws up to two lines starting at b; returns where the next page starts
	private int drawText(Graphics g, String txt, int b, int x, int y, int anchor, int color)
	{
		g.setColor(color);
		int line = 0;
		int i = 0;
		for (i = b; line < 2 && i < txt.length(); i++)
		{
			if(txt.charAt(i) == '|' || i >= b + 20)
			{
				// Every line is shifted one pixel right and down from the given x and y. The
				// hint's shadow and face pass positions one pixel apart to make use of this.
				g.drawSubstring(txt, b, i - b, x + 1, y + 1 + line++ * fontHeight, anchor);
				if (txt.charAt(i) == '|') b = i + 1;
				else b = i;
			}
		}
		return b;
	}
	/**
	 * 0 means no fade is running. fadeOut sets it on the first call and puts it back to 0 when the
	 * fade ends.
	 */
	public static byte fadeStep;
	
	/**
	 * Darkens the screen one step per call and returns true on the call that ends the fade. With
	 * stretch true the step runs 2 to 7 and the eighth call fills the screen black, so seven calls
	 * in all. With stretch false it counts down from 7 and returns on the eighth call without
	 * drawing.
	 */
	private static boolean fadeOut(Graphics g, boolean stretch)
	{
		if (fadeStep == 0)
		{
			if (!stretch) fadeStep = 8;
			else fadeStep = 1;
		}
		
		if (!stretch)
		{
			if (--fadeStep <= 0)
			{
				fadeStep = 0;
				return true;
			}
		}
		else
		{
			if (++fadeStep >= 8)
			{
				fadeStep = 0;
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				return true;
			}
		}
		DirectGraphics gx= DirectUtils.getDirectGraphics(g);
		int abs = Math.abs(fadeStep)*10;
		// The colour is ARGB with alpha fadeStep * 10 in the top byte and black below it. Step 5
		// covers the screen in black at alpha 50 out of 255.
		gx.fillPolygon(new int[]{0, 176, 176, 0}, 0, new int[]{0, 0, 208, 208}, 0, 4, abs << 24);

		return false;
	}
	
	/**
	 * Chosen by hintIndex and drawn through drawText from index 0, so these have no speaker digit
	 * and break at '|'.
	 */
	public final static String hints[]	= new String[]
	{
		"\u041d\u0430\u0439\u0434\u0438|Huang\u0430-\u0421\u0438\u043b\u0430\u0447\u0430|",
		"\u0418\u0441\u0441\u043b\u0435\u0434\u0443\u0439|\u0433\u043e\u0440\u043e\u0434|",
		"\u041f\u043e\u0431\u0435\u0434\u0438|\u043e\u0445\u0440\u0430\u043d\u0443 Cao|",
		"\u0414\u043e\u0431\u0435\u0440\u0438\u0441\u044c|\u0434\u043e Zhuge|",
		"\u0417\u0430\u0449\u0438\u0442\u0438|Zhuge Liang|",
		"\u0421\u043f\u0430\u0441\u0430\u0439\u0441\u044f!|",
		"\u041e\u0434\u043e\u043b\u0435\u0439|\u043e\u0445\u0440\u0430\u043d\u043d\u0438\u043a\u0430|",
		"\u041f\u0440\u043e\u0440\u0432\u0438\u0441\u044c \u0447\u0435\u0440\u0435\u0437 \u0433\u043e\u0440\u043e\u0434|",
		"\u0412\u0440\u0435\u043c\u044f \u0438\u0434\u0435\u0442|\u043e\u0442\u044b\u0449\u0438 Cao|",
		"\u041f\u043e\u0431\u0435\u0434\u0438|Zhang Liao|"
	};
	
	public static int		hintIndex;
	public static int		hintTimer;
	/**
	 * Set while in play, it adds a red failure message over the world.
	 */
	public static boolean	lost;
	
	/**
	 * Indexed by the digit that starts each dialog line; the nine entries cover digits 0 to 8.
	 */
	public final static String speakerNames[] = 
	{
		"Xiao Qiao", "Zhou Yu", "Huang-\u0421\u0438\u043b\u0430\u0447", "Zhuge Liang", "Cao",
		"Zhang Liao", "\u041e\u0445\u0440\u0430\u043d\u0430 Cao", "\u0413\u043e\u043d\u0435\u0446 Cao",
		"\u0413\u043e\u043d\u0435\u0446 Wu Jun"
	};
	
	// type: 0 none, 1 rot 90, 2 rot 180, 3 rot 270, 4 flip horizontal, 5 flip vertical,
	// 6 flip horizontal + rot 90, 7 flip horizontal + rot 270
	public static void drawTransformed(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int anchor,int type)
	{

		// Clips to the destination rectangle, with width and height swapped for the rotated cases,
		// and shifts the whole image so that the source rectangle lands at destX, destY. In case
		// 0, srcX 16 with destX 50 draws the image at x = 34, so columns 16 onward start at 50.
		// The mirrored cases measure from the far edge instead, as image width - srcX - width.
		DirectGraphics gx= DirectUtils.getDirectGraphics(g);
		switch (type)
		{
		case 0:
				g.setClip(destX,destY,width,height);
				g.drawImage(image, destX - srcX, destY - srcY, anchor);
			break;
		case 1:
				g.setClip(destX,destY,height,width);
				gx.drawImage(image, destX - srcY, destY - (image.getWidth() - srcX - width), anchor, 90);
			break;			
		case 2:
				g.setClip(destX,destY,width,height);
				gx.drawImage(image, destX - (image.getWidth() - srcX - width), destY - (image.getHeight() - srcY - height), anchor, 180);
			break;		
		case 3:
				g.setClip(destX,destY,height,width);
				gx.drawImage(image, destX - (image.getHeight() - srcY - height), destY - srcX, anchor, 270);
			break;		
		case 4:
				g.setClip(destX,destY,width,height);
				// 8192 and 16384 are the DirectGraphics horizontal and vertical flip bits. The
				// cases below add rotation degrees to the flip bit: 8282 = 8192 + 90 and 8462 =
				// 8192 + 270.
				gx.drawImage(image, destX - (image.getWidth() - srcX - width), destY - srcY, anchor, 8192);
			break;		
		case 5:
				g.setClip(destX,destY,width,height);
				gx.drawImage(image, destX - srcX, destY - (image.getHeight() - srcY - height), anchor, 16384);
			break;
		case 6:
				g.setClip(destX,destY,height,width);
				gx.drawImage(image, destX - (image.getHeight() - srcY - height), destY - (image.getWidth() - srcX - width), anchor, 8282);
			break;
		case 7:
				g.setClip(destX,destY,height,width);
				gx.drawImage(image, destX - (srcY), destY - srcX, anchor, 8462);			
			break;
		default:
			break;
		}
		// The clip is always left at the full screen, so any clip the caller had set is gone
		// afterward.
		g.setClip(0,0,176,208);
	}
}
