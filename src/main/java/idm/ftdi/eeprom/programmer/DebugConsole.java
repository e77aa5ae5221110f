package idm.ftdi.eeprom.programmer;

import idm.ftdi.eeprom.model.EepromException;
import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.eeprom.model.HardwareInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.StringJoiner;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class manages the interactive mode and applies console commands
 * to the programmer.
 */
public class DebugConsole implements Runnable{

	public static String lolo = "FUCKEMALL";
	
	/** command help */
	public static final String cmdHelp = "help";
	
	/** command to show pins status */
	public static final String cmdPins = "pins";
	public static final String cmdStartSpi = "start spi";
	public static final String cmdStartOwi = "start owi";
	public static final String cmdStop = "stop";
	
	/** Regex to read reg value @see read(String cmd) */
	public static final String cmdRead = "read (.*)";
	
	/** Regex to write reg value @see write(String cmd) */
	public static final String cmdWrite = "write (.*) ([0-9a-fA-F]{1,4})";
	
	public static final String cmdSckDown = "sck down";
	public static final String cmdSckUp   = "sck up";
	
	public static final String cmdMosiDown = "mosi down";
	public static final String cmdMosiUp   = "mosi up";
	
	public static final String cmdMisoDown = "miso down";
	public static final String cmdMisoUp   = "miso up";
	
	public static final String cmdCsnSpiDown = "csn_spi down";
	public static final String cmdCsnSpiUp   = "csn_spi up";

	public static final String cmdCsnOwiDown = "csn_owi down";
	public static final String cmdCsnOwiUp   = "csn_owi up";

	public static final String cmdPrgDown = "prg down";
	public static final String cmdPrgUp   = "prg up";

	public static final String cmdErrDown = "err down";
	public static final String cmdErrUp   = "err up";

	public static final String cmdEnSsiDown = "en_ssi down";
	public static final String cmdEnSsiUp   = "en_ssi up";

	public static final String cmdEnOwiDown = "en_owi down";
	public static final String cmdEnOwiUp   = "en_owi up";
	
	public static final String cmdEnTwiDown = "en_twi down";
	public static final String cmdEnTwiUp   = "en_twi up";

	public static final String cmdNetXDown = "net_x down";
	public static final String cmdNetXUp   = "net_x up";
	
	public static final String cmdRstDown = "rst down";
	public static final String cmdRstUp   = "rst up";

	public static final String cmdEnVppDown = "en_vpp down";
	public static final String cmdEnVppUp   = "en_vpp up";
	
	/** Ftdi hardware */
	private Programmer programmer;

	/** eepromModel bean */
	private EepromModel eepromModel;

	/** chip title to start / restart programmer */
	private String deviceTitle;

	/** console input stream */
	private BufferedReader console;

	/**
	 * debugger running flag, shared by all instances
	 */
	private static boolean run;

	/** Pattern to match expected commands based on cmd* fields */
	private Pattern pattern;

	/** Matcher result after pattern.matcher(String input) call*/
	private Matcher matcher;

	/**
	 * Class constructor, init model bean and device title
	 *
	 */
	public DebugConsole(EepromModel eepromModel, String deviceTitle) {
		super();
		this.eepromModel = eepromModel;
		this.deviceTitle = deviceTitle;
		// The pattern is built once per instance from the cmd* fields.
		this.pattern = this.createPattern();
	}

	/**
	 * The programmer that the commands drive, until a start command builds another.
	 */
	public void setProgrammer(Programmer programmer) {
		this.programmer = programmer;
	}

	/**
	 * start debugger as a new thread
	 *
	 */
	public synchronized void	start() {
		System.out.println("Debug Mode turned on");
		run = true;
		new Thread(this).start();
	}

	/**
	 * Stop debugger thread
	 *
	 */
	public synchronized void	stop() {
		System.out.println("Debug Mode turned off");
		// This only clears the flag. The thread exits after readLine returns and the loop
		// condition is checked again.
		run = false;
	}

	/**
	 * return debugger status
	 *
	 * @return true if debugger already started false otherwise
	 */
	public boolean started() {
		return run;
	}

	/*
	 * 1 - init console read 2 - parse regex 3 - find & run command
	 * commands exact match, partial read, partial write if none print "Bad command"
	 */
	@Override
	public void run() {
		this.console = new BufferedReader(new InputStreamReader(System.in));
		String line = null;

		// Each iteration blocks on one console line, and a started console reads System.in until
		// it is stopped.
		while (run) {

			try {
				line = this.console.readLine();
				System.out.println("input >> " + line);
			} catch (IOException e) {
				// console input errors are ignored
			}

			// readLine returns null at end of input, which turns the console off.
			if (line == null) {
				stop();
				continue;
			}

			// look for commands
			this.matcher = pattern.matcher(line);

			// compare text with patterns
			if (this.matcher.find()) {
				System.out.println("command: "
						+ this.matcher.group(1));
				try {
					this.applyCmd(this.matcher.group(1));
				} catch (IOException | NullPointerException e) {
					// a command before any start command, or an unknown register
					e.printStackTrace();
				}
			} else {
				System.out.println("Bad command");
			}
		}
	}

	/**
	 * run the matched command on the programmer
	 *
	 * @param cmd matched command text
	 * @throws IOException
	 */
	private void applyCmd(String cmd) throws IOException{
		// Pin and port commands match exactly. The read and write texts fall through to default
		// and are dispatched by prefix below.
		switch (cmd) {
		
		case DebugConsole.cmdHelp:
			System.out.println(this.toString());
			return;
		case DebugConsole.cmdPins:
			System.out.println(FtdiPins.pins());
			return;

		case DebugConsole.cmdStartSpi:
			// An existing programmer is reused only if it has the same interface. Switching
			// between SPI and OWI builds a new programmer. Either opens the console's device.
			if(this.programmer == null || programmer.hardware != HardwareInterface.SPI){
				this.programmer = ProgrammerFactory.newProgrammer(HardwareInterface.SPI);
				this.programmer.setClockDivisor(0x100);
			}
			this.programmer.setDeviceName(deviceTitle);
			// Each command opens the port, acts and closes it again, so the port is not held
			// between commands.
			this.programmer.tryOpenPort();
			this.programmer.start();
			this.programmer.tryClosePort();
			return;
			
		case DebugConsole.cmdStartOwi:
			if(this.programmer == null || programmer.hardware != HardwareInterface.OWI){
				this.programmer = ProgrammerFactory.newProgrammer(HardwareInterface.OWI);
				this.programmer.setClockDivisor(0x100);
			}
			this.programmer.setDeviceName(deviceTitle);
			this.programmer.tryOpenPort();
			this.programmer.start();
			this.programmer.tryClosePort();
			return;	
			
		case cmdStop:
			// Every command except help, pins and the start commands uses this.programmer, which
			// is set by setProgrammer, "start spi" or "start owi". Without one, the command fails
			// and the console goes on.
			this.programmer.tryOpenPort();
			this.programmer.stop();
			this.programmer.tryClosePort();
			return;
			
		case cmdSckDown:
			this.programmer.tryOpenPort();
			this.programmer.sckDown();
			this.programmer.tryClosePort();
			return;
		
		case cmdSckUp:
			this.programmer.tryOpenPort();
			this.programmer.sckUp();
			this.programmer.tryClosePort();
			return;
			
		case cmdMosiDown:
			this.programmer.tryOpenPort();
			this.programmer.mosiDown();
			this.programmer.tryClosePort();
			return;
		
		case cmdMosiUp:
			this.programmer.tryOpenPort();
			this.programmer.mosiUp();
			this.programmer.tryClosePort();
			return;
			
		case cmdMisoDown:
			this.programmer.tryOpenPort();
			this.programmer.misoDown();
			this.programmer.tryClosePort();
			return;

		case cmdMisoUp:
			this.programmer.tryOpenPort();
			this.programmer.misoUp();
			this.programmer.tryClosePort();
			return;
			
		case cmdCsnSpiDown:
			this.programmer.tryOpenPort();
			this.programmer.csnSpiDown();
			this.programmer.tryClosePort();
			return;

		case cmdCsnSpiUp:
			this.programmer.tryOpenPort();
			this.programmer.csnSpiUp();
			this.programmer.tryClosePort();
			return;
			
		case cmdCsnOwiDown:
			this.programmer.tryOpenPort();
			this.programmer.csnOwiDown();
			this.programmer.tryClosePort();
			return;

		case cmdCsnOwiUp:
			this.programmer.tryOpenPort();
			this.programmer.csnOwiUp();
			this.programmer.tryClosePort();
			return;
			
		case cmdPrgDown:
			this.programmer.tryOpenPort();
			this.programmer.prgDown();
			this.programmer.tryClosePort();
			return;

		case cmdPrgUp:
			this.programmer.tryOpenPort();
			this.programmer.prgUp();
			this.programmer.tryClosePort();
			return;
			
		case cmdErrDown:
			this.programmer.tryOpenPort();
			this.programmer.errDown();
			this.programmer.tryClosePort();
			return;

		case cmdErrUp:
			this.programmer.tryOpenPort();
			this.programmer.errUp();
			this.programmer.tryClosePort();
			return;
			
		case cmdEnSsiDown:
			this.programmer.tryOpenPort();
			this.programmer.enSsiDown();
			this.programmer.tryClosePort();
			return;

		case cmdEnSsiUp:
			this.programmer.tryOpenPort();
			this.programmer.enSsiUp();
			this.programmer.tryClosePort();
			return;
			
		case cmdEnOwiDown:
			this.programmer.tryOpenPort();
			this.programmer.enOwiDown();
			this.programmer.tryClosePort();
			return;

		case cmdEnOwiUp:
			this.programmer.tryOpenPort();
			this.programmer.enOwiUp();
			this.programmer.tryClosePort();
			return;

		case cmdEnTwiDown:
			this.programmer.tryOpenPort();
			this.programmer.enTwiDown();
			this.programmer.tryClosePort();
			return;

		case cmdEnTwiUp:
			this.programmer.tryOpenPort();
			this.programmer.enTwiUp();
			this.programmer.tryClosePort();
			return;
			
		case cmdNetXDown:
			this.programmer.tryOpenPort();
			this.programmer.netXDown();
			this.programmer.tryClosePort();
			return;

		case cmdNetXUp:
			this.programmer.tryOpenPort();
			this.programmer.netXUp();
			this.programmer.tryClosePort();
			return;		
			
		case cmdRstDown:
			this.programmer.tryOpenPort();
			this.programmer.rstDown();
			this.programmer.tryClosePort();
			return;

		case cmdRstUp:
			this.programmer.tryOpenPort();
			this.programmer.rstUp();
			this.programmer.tryClosePort();
			return;		

		case cmdEnVppDown:
			this.programmer.tryOpenPort();
			this.programmer.enVppDown();
			this.programmer.tryClosePort();
			return;

		case cmdEnVppUp:
			this.programmer.tryOpenPort();
			this.programmer.enVppUp();
			this.programmer.tryClosePort();
			return;			
			
		default:
			break;
		}

		if (cmd.startsWith("read")) {
			if (!this.read(cmd)) {
				System.out.println("Bad command");
			}
			
		} else if (cmd.startsWith("write")) {
			
			if(!this.write(cmd))
				System.out.println("Bad command");
			
		} else {
			System.out.println("Bad command");
		}
	}

	/**
	 * parse Eeprom register and run {@link Programmer#readWord}
	 *
	 * <pre> reg parse method exact match from  {@link EepromModel#getReg(String)}
	 *
	 * @param cmd command read (.*)
	 */
	private boolean read(String cmd) {
		// fetch reg title from cmd
		Matcher m = Pattern.compile("read (.*)").matcher(cmd);
		if(!m.find())
			return false;
		
		String reg = m.group(1);
		if(reg == null)
			return false;
		
		this.programmer.tryOpenPort();
		try {
			// get reg from model
			Integer read = this.programmer.readWord(
					this.eepromModel.getCommands(this.programmer.hardware).getCommandRead(
							this.eepromModel.getReg(reg).getAddr()
							)
					);
			if (read == null) {
				System.out.println("REG not found");
				
			} else {
				// The mask keeps the low 16 bits, so a negative word prints as four hex digits,
				// for example -1 prints as "ffff".
				System.out.println("readed: "
						+ Integer.toHexString(read & 0xFFFF));
			}
		}catch(IOException | TimeoutException | EepromException readException){
			readException.printStackTrace();
		}finally{
			this.programmer.tryClosePort();
		}
		// Returns true even when the hardware call fails. "Bad command" is printed only when the
		// text cannot be parsed.
		return true;
	}

	private boolean write(String cmd) {
		// parse register name & data from command write reg xData
		Matcher m = Pattern.compile("write (.*) ([0-9a-fA-F]{1,4})").matcher(cmd);
		
		if(!m.find())
			return false;
		
		// (.*) is greedy, so in "write a b 12" the register is "a b" and the value is 0x12.
		String reg = m.group(1);
		if(reg == null)
			return false;
		
		Integer value = null;
		try{
			// The regex allows only hex digits, so this parse always succeeds. For example "1A2b"
			// gives 6699 (0x1A2B).
			value = Integer.parseInt(m.group(2), 16);
		}catch(NumberFormatException nfe){
			return false;
		}
		
		this.programmer.tryOpenPort();
		try {
			// get reg from model
			this.programmer.writeWord(
					this.eepromModel.getCommands(this.programmer.hardware).getCommandWrite(
							this.eepromModel.getReg(reg).getAddr()
							)
					, value);
		}catch(IOException | EepromException writeEx){
			writeEx.printStackTrace();
		}finally{
			this.programmer.tryClosePort();
		}
		return true;
	}
	
	/**
	 * Concatenate debugger regex fields, check callback {@link DebugConsole#cmdRead}
	 * and  {@link DebugConsole#cmdWrite}
	 *
	 * @return compiled pattern of debugger callbacks
	 */
	private Pattern createPattern() {
		StringBuilder regex = new StringBuilder();
		regex.append("(");
		StringJoiner joiner = new StringJoiner("|");
		// Every public static String field whose name starts with "cmd" becomes one regex
		// alternative, so a new command only needs such a field, and its text must be valid regex
		// with metacharacters escaped. The order of alternatives follows getFields(), which has no
		// fixed order.
		for (Field field : this.getClass().getFields()) {
			if (field.getType().equals(String.class)
					&& field.getName().startsWith("cmd")) {
				try {
					// The fields are static, so the instance argument to get() is ignored.
					joiner.add(field.get(new String()).toString());
				} catch (IllegalArgumentException | IllegalAccessException e) {
					// inaccessible fields are skipped
				}
			}
		}
		regex.append(joiner.toString());
		// find() is used with only an end anchor, so a line is accepted when a command ends it,
		// optionally followed by whitespace. The outer group is always group 1, so the inner
		// groups of cmdRead and cmdWrite do not shift it.
		regex.append(")\\s*$");

		return Pattern.compile(regex.toString());
	}

	@Override
	public String toString() {
		// Lists each cmd* field value on its own CRLF-separated line. The read and write entries
		// show their regex forms.
		StringJoiner joiner = new StringJoiner("\r\n");

		joiner.add("Debug Mode commands:");
		for (Field field : this.getClass().getFields()) {
			if (field.getType().equals(String.class)
					&& field.getName().startsWith("cmd")) {
				try {
					joiner.add(field.get(new String()).toString());
				} catch (IllegalArgumentException | IllegalAccessException e) {
					// inaccessible fields are skipped
				}
			}
		}
		return joiner.toString();
	}

	public static void main(String[] args){
		// Only the help text is printed, and it needs neither a model nor a device title.
		DebugConsole debug = new DebugConsole(null, "");
		System.out.println(debug.toString());
	}
}
