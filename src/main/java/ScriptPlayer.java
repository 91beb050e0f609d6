/*
 * Interprets a bytecode script stored in a resource made of a block of byte variables, a page
 * offset table, and then pages of operations. loadPage decodes a page into short arrays holding
 * the opcode, the argument count and (type, value) operands, and interns string operands into a
 * shared pool. runScript calls executeNext repeatedly; executeNext handles the negative control
 * opcodes (choices, subcalls, returns) itself and sends the others to GameScreen.instance or its
 * hero. All state is static, so init must run before any page is entered, and runScript does
 * nothing until enterPage or resume sets running.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class ScriptPlayer {
	/**
	 * Negative opcodes are handled by the interpreter itself, and unloadPage scans only
	 * nonnegative opcodes for string operands.
	 */
	static final byte
			OP_CHOICE = -1,
			OP_SUBCALL = -2,
			OP_RETURN = -3,
			OP_RESTART = -4,
			OP_ENTER_PAGE = -5,
			OP_UNLOAD_PAGE = -6;

	/**
	 * Type tags stored before each operand value: a TYPE_VAR value indexes scriptBytes, a string
	 * type holds an index into strings, and the other types are literals.
	 */
	static final byte
			TYPE_VAR = 10,
			TYPE_CONST_SHORT = 11,
			TYPE_REF_SHORT = 12,
			TYPE_STRING = 13,
			TYPE_STRING_ALT = 14,
			TYPE_BYTE = 15,
			TYPE_BYTE_ALT = 16,
			TYPE_SHORT_ALT = 17;

	/**
	 * Operator codes of a choice condition; evaluateCondition treats any other code as false.
	 */
	static final byte
			CMP_EQ = 10,
			CMP_NE = 11,
			CMP_LT = 12,
			CMP_GT = 13,
			CMP_LE = 14,
			CMP_GE = 15;

	/**
	 * The script's byte variables, read from the resource on a non-persistent load and written by
	 * opcodes 12, 32 to 34 and 42.
	 */
	public static byte[] scriptBytes;
	/**
	 * Pool of string operands; readOperand treats a slot equal to "" as free and reuses it.
	 */
	public static Vector strings = new Vector();
	/**
	 * Indexed [page][op][field]; a null page is not loaded. An op holds opCode and argCount, then
	 * (type, value) pairs, or for a choice five fields per condition and a final jump offset.
	 */
	public static short[][][] pages;
	/**
	 * Operand values of the current non-choice op with their types dropped; it has room for ten.
	 */
	public static short[] args;
	/**
	 * Frames of (page, position to resume at), eight deep; stackDepth is the next free frame.
	 */
	public static short[][] callStack;
	public static byte stackDepth;
	public static short currentPage;
	public static short currentPos;
	public static boolean running;

	static String resourcePath;
	static int currentOp = 0;

	/**
	 * A non-persistent load of page 0 also reads the variables and allocates pages, so this must
	 * come before any persistent loadPage.
	 */
	static void init(String dataResource) {
		try {
			resourcePath = dataResource;
			callStack = new short[8][2];
			stackDepth = 0;
			currentPage = 0;
			currentPos = 0;
			loadPage(currentPage, false);
			args = new short[10];
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Leaves the stream at the page offset table. With skipScript the variables and page count are
	 * skipped, so scriptBytes and loaded pages survive; otherwise both are rebuilt and every
	 * loaded page is dropped.
	 */
	private static void readHeader(DataInputStream in, boolean skipScript) {
		try {
			short scriptLen = in.readShort();
			if (skipScript) {
				// The extra 2 bytes are the page count short.
				in.skip(scriptLen + 2);
			} else {
				scriptBytes = new byte[scriptLen];
				for (int i = 0; i < scriptLen; i++) {
					scriptBytes[i] = in.readByte();
				}
				short pageCount = in.readShort();
				pages = new short[pageCount][][];
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * A persistent load of a page that is already loaded does nothing; a non-persistent load
	 * always rereads and, through readHeader, resets the variables and all other pages.
	 */
	static void loadPage(int index, boolean persistent) {
		try {
			if (!persistent || pages[index] == null) {
				// The stream is read strictly in order from the header, so it is reopened for
				// every load.
				DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
				readHeader(in, persistent);
				// Each table entry is a short, and the offset counts from the byte after the entry
				// read: for index 2 this skips 4 bytes, reads the third entry, say 10, then skips
				// 10 more.
				in.skip(index * 2);
				short offset = in.readShort();
				in.skip(offset);
				short opCount = in.readShort();
				pages[index] = new short[opCount][];

				for (int i = 0; i < opCount; i++) {
					int idx = 0;
					short opCode = in.readShort();
					short argCount = in.readByte();
					// a choice holds (operand, operator, operand) per condition plus a jump offset
					if (opCode == OP_CHOICE) {
						// For example, a choice with 2 conditions takes 2 + 10 + 1 = 13 shorts.
						pages[index][i] = new short[2 + argCount * 5 + 1];
					} else {
						pages[index][i] = new short[2 + argCount * 2];
					}

					pages[index][i][idx++] = opCode;
					pages[index][i][idx++] = argCount;

					for (int j = 0; j < argCount; j++) {
						if (opCode == OP_CHOICE) {
							readOperand(in, pages[index][i], idx);
							idx += 2;
							// The operator byte sits between the two operands.
							pages[index][i][idx++] = in.readByte();
							readOperand(in, pages[index][i], idx);
							idx += 2;
						} else {
							readOperand(in, pages[index][i], idx);
							idx += 2;
						}
					}

					if (opCode == OP_CHOICE) {
						// The jump offset goes last, where evaluateChoice reads it as the final
						// element.
						pages[index][i][idx++] = in.readShort();
					}
				}
				in.close();
				in = null;
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Freeing the page's string slots lets later loads reuse them; the page is read again from the
	 * resource the next time it is loaded.
	 */
	private static void unloadPage(int index) {
		try {
			if (pages[index] == null) {
				return;
			}
			for (int i = 0; i < pages[index].length; i++) {
				// Negative opcodes are passed over, since a choice places operators between its
				// operands, so its even positions are not all type tags.
				if (pages[index][i][0] >= 0) {
					short paramCount = pages[index][i][1];
					for (int j = 0; j < paramCount; j++) {
						short paramType = pages[index][i][2 + j * 2];
						if (paramType == TYPE_STRING || paramType == TYPE_STRING_ALT) {
							short stringIdx = pages[index][i][2 + j * 2 + 1];
							strings.setElementAt("", stringIdx);
						}
					}
				}
			}
			pages[index] = null;
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Writes the type to target[index] and the value to target[index + 1]; an unknown type stores
	 * 0, and byte types are sign-extended.
	 */
	private static void readOperand(DataInputStream in, short[] target, int index) {
		try {
			byte paramType = in.readByte();
			short value = 0;
			boolean foundEmpty = false;
			switch (paramType) {
				case TYPE_VAR:
				case TYPE_CONST_SHORT:
				case TYPE_REF_SHORT:
				case TYPE_SHORT_ALT:
					value = in.readShort();
					break;
				case TYPE_BYTE:
				case TYPE_BYTE_ALT:
					value = in.readByte();
					break;
				case TYPE_STRING:
				case TYPE_STRING_ALT:
					StringBuffer sb = new StringBuffer();
					// A short length followed by that many chars read with readChar.
					short stringLength = in.readShort();
					for (int i = 0; i < stringLength; i++) {
						sb.append(in.readChar());
					}

					// reuse a slot freed by an unloaded page if there is one
					for (int i = 0; i < strings.size(); i++) {
						if (((String) strings.elementAt(i)).equals("")) {
							strings.setElementAt(sb.toString(), i);
							foundEmpty = true;
							value = (short) i;
							break;
						}
					}

					if (!foundEmpty) {
						strings.addElement(sb.toString());
						// An appended string takes the last index of the pool.
						value = (short) (strings.size() - 1);
					}

					sb = null;
			}

			target[index++] = paramType;
			target[index++] = value;
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Conditions are ANDed, and the first failure skips the block. At position 4 with offset 3, a
	 * failure moves to 8 and skips ops 5 to 7; if every condition holds, execution goes on at 5.
	 */
	private static void evaluateChoice() {
		short optionCount = pages[currentPage][currentPos][1];

		for (int i = 0; i < optionCount; i++) {
			boolean conditionMet =
					evaluateCondition(
							pages[currentPage][currentPos][2 + i * 5],
							pages[currentPage][currentPos][2 + i * 5 + 1],
							pages[currentPage][currentPos][2 + i * 5 + 2],
							pages[currentPage][currentPos][2 + i * 5 + 3],
							pages[currentPage][currentPos][2 + i * 5 + 4]);

			// a failed condition skips the guarded block by the stored offset
			if (!conditionMet) {
				short offset = pages[currentPage][currentPos][pages[currentPage][currentPos].length - 1];
				currentPos = (short) (offset + 1 + currentPos);
				return;
			}
		}
		currentPos++;
	}

	/**
	 * TYPE_VAR operands are replaced by their variable's byte; other types compare the stored
	 * value, so a string operand compares its pool index.
	 */
	private static boolean evaluateCondition(int lType, int lValue, int operator, int rType,
											 int rValue) {
		if (lType == TYPE_VAR) {
			lValue = scriptBytes[lValue];
		}

		if (rType == TYPE_VAR) {
			rValue = scriptBytes[rValue];
		}

		switch (operator) {
			case CMP_EQ:
				if (lValue == rValue) {
					return true;
				}
				return false;
			case CMP_NE:
				if (lValue != rValue) {
					return true;
				}
				return false;
			case CMP_LT:
				if (lValue < rValue) {
					return true;
				}
				return false;
			case CMP_GT:
				if (lValue > rValue) {
					return true;
				}
				return false;
			case CMP_LE:
				if (lValue <= rValue) {
					return true;
				}
				return false;
			case CMP_GE:
				if (lValue >= rValue) {
					return true;
				}
				return false;
		}
		return false;
	}

	/**
	 * An exception in one op is printed and the loop goes on. The loop ends once the position runs
	 * past the page, and the pending return is then taken by executeNext on the next call.
	 */
	static void runScript() {
		if (running) {
			do {
				try {
					executeNext();
				} catch (Exception _ex) {
					_ex.printStackTrace();
				}
			} while (running && currentPos < pages[currentPage].length);
		}
	}

	/**
	 * The page, position and call stack are kept.
	 */
	static void stop() {
		GameScreen.instance.scriptState = 0;
		running = false;
		GameScreen.instance.endCutscene();
	}

	static void pause() {
		// scriptState becomes 2 only when it was nonzero. stop clears it, and resume or enterPage
		// set it to 1.
		if (GameScreen.instance.scriptState != 0) {
			GameScreen.instance.scriptState = 2;
		}
		running = false;
	}

	/**
	 * Goes on from the current position with the call stack left as it was.
	 */
	static void resume() {
		GameScreen.instance.scriptState = 1;
		running = true;
	}

	/**
	 * Empties the call stack, as OP_RESTART does, so a page entered next starts afresh.
	 */
	static void reset() {
		stackDepth = 0;
	}

	/**
	 * The call stack is left as it is here.
	 */
	static void enterPage(int index, boolean persistent) {
		GameScreen.instance.scriptState = 1;
		running = true;
		currentPage = (short) index;
		currentPos = 0;
		loadPage(index, persistent);
	}

	static void executeNext() throws Exception {
		// A position outside the page, either past the last op or after a choice jump, pops frames
		// until a valid position is found, and stops once the stack is empty.
		while (currentPos < 0 || currentPos >= pages[currentPage].length) {
			if (stackDepth <= 0) {
				stop();
				return;
			}
			stackDepth--;
			currentPage = callStack[stackDepth][0];
			currentPos = callStack[stackDepth][1];
			loadPage(currentPage, true);
		}

		currentOp = pages[currentPage][currentPos][0];
		// A choice neither fills args nor advances, since evaluateChoice moves the position. Other
		// ops copy their values at indices 3, 5 and so on and advance before dispatch, so a
		// subcall saves the op that follows it.
		if (currentOp != OP_CHOICE) {
			int paramCount = pages[currentPage][currentPos][1];
			int valueIdx = 3;
			for (int i = 0; i < paramCount; i++) {
				args[i] = pages[currentPage][currentPos][valueIdx];
				valueIdx += 2;
			}
			currentPos++;
		}

		switch (currentOp) {
			case OP_SUBCALL:
				// Pushes the return frame; more than eight nested subcalls exceed callStack.
				callStack[stackDepth][0] = currentPage;
				callStack[stackDepth][1] = currentPos;
				stackDepth++;
				currentPage = args[0];
				currentPos = 0;
				// A persistent load keeps the variables and other loaded pages.
				loadPage(currentPage, true);
				break;
			case OP_RETURN:
				if (stackDepth > 0) {
					stackDepth--;
					currentPage = callStack[stackDepth][0];
					currentPos = callStack[stackDepth][1];
					loadPage(currentPage, true);
				} else {
					stop();
					return;
				}
				break;
			case OP_RESTART:
				// Empties the call stack and rewinds the position before stopping.
				stackDepth = 0;
				currentPos = 0;
				stop();
				break;
			case OP_CHOICE:
				evaluateChoice();
				break;
			case 45:
				GameScreen.instance.playTrack(args[0], args[1]);
				break;
			case 47:
				GameScreen.instance.viewDirty = true;
				break;
			case 46:
				GameScreen.instance.shiftMap(args[0]);
				break;
			case 3:
				stop();
				break;
			case 2:
				pause();
				break;
			case 44:
				GameScreen.instance.updateInventoryFlags();
				break;
			case 11:
				GameScreen.instance.endCutscene();
				break;
			case 49:
				GameScreen.instance.subState = args[0];
				break;
			case OP_ENTER_PAGE:
				// Only loads page args[0] persistently; the current page and position do not
				// change.
				loadPage(args[0], true);
				break;
			case OP_UNLOAD_PAGE:
				unloadPage(args[0]);
				break;
			case 43:
				GameScreen.instance.setAllEnabled(args[0]);
				break;
			case 25:
				GameScreen.instance.addUnitSimple(args[0], args[1], args[2], args[3]);
				break;
			case 24:
				GameScreen.instance.setTileType(args[0], args[1], args[2]);
				break;
			case 26:
				GameScreen.instance.setPassable(args[0], args[1], args[2]);
				break;
			case 41:
				GameScreen.instance.removeUnitType(args[0]);
				break;
			case 23:
				GameScreen.instance.setUnitEnabled(args[0], args[1]);
				break;
			case 21:
				GameScreen.instance.setObjectLayerShown(args[0]);
				break;
			case 18:
				GameScreen.instance.startBattle(args[0], args[1]);
				break;
			case 22:
				GameScreen.instance.setFlag(args[0], args[1]);
				break;
			case 42:  {
				boolean flag = GameScreen.instance.hasFlagSet(args[0]);
				// Stores 1 or 0 in the variable indexed by args[1].
				scriptBytes[args[1]] = (byte) (flag ? 1 : 0);
			}
			break;
			case 12:
				// The cast to byte keeps only the low 8 bits of the result.
				scriptBytes[args[1]] = (byte) GameScreen.instance.variantFor(args[0]);
				break;
			case 17:
				GameScreen.instance.showToast((String) strings.elementAt(args[0]), args[1]);
				break;
			case 6:
				GameScreen.instance.showMessage(args[0], (String) strings.elementAt(args[1]),
						args[2]);
				break;
			case 4:
				GameScreen.instance.enterMap(args[0]);
				GameScreen.instance.changeState(GameScreen.instance.stateMap);
				break;
			case 10:
				GameScreen.instance.playCutscene(args[0], args[1], args[2], args[3], args[4],
						args[5], args[7]);
				break;
			case 8:
				GameScreen.instance.animateCamera(args[0], args[1], args[2]);
				break;
			case 7:
				GameScreen.instance.setCameraTarget(args[0], args[1], args[2]);
				break;
			case 9:
				GameScreen.instance.hero.setPosition(args[0], args[1]);
				break;
			case 15:
				GameScreen.instance.hero.setMode(args[0]);
				break;
			case 5:
				GameScreen.instance.enterSubState(args[0]);
				break;
			case 29:
				GameScreen.instance.hero.appendStatus(args[0], args[1], args[2]);
				break;
			case 30:
				GameScreen.instance.hero.releaseSlot(args[0], args[1], args[2]);
				break;
			case 13:
				GameScreen.instance.hero.sendEvent(args[0]);
				break;
			case 14:
				GameScreen.instance.hero.setSpeed(args[0]);
				break;
			case 34:
				// Copies scores into the variables named by args, truncated to a byte.
				scriptBytes[args[0]] = (byte) GameScreen.scoreG;
				break;
			case 33:
				scriptBytes[args[0]] = (byte) GameScreen.scoreC;
				scriptBytes[args[1]] = (byte) GameScreen.scoreD;
				scriptBytes[args[2]] = (byte) GameScreen.scoreE;
				break;
			case 32:
				scriptBytes[args[0]] = (byte) GameScreen.scoreA;
				scriptBytes[args[1]] = (byte) GameScreen.scoreB;
				break;
			case 35:
				// Opcodes 35 and 37 to 40 take args as variable indices and pass those variables'
				// values.
				GameScreen.instance.hero.addPoints(scriptBytes[args[0]]);
				break;
			case 36:
				GameScreen.instance.hero.checkLevelUp();
				break;
			case 48:
				GameScreen.instance.sortUnits();
				break;
			case 31:
				GameScreen.instance.hero.markLocked(args[0], args[1]);
				break;
			case 19:
				GameScreen.instance.hero.addAmount(args[0], args[1]);
				break;
			case 20:
				GameScreen.instance.hero.consume(args[0], args[1]);
				break;
			case 37:
				GameScreen.instance.hero.addAmount(scriptBytes[args[0]], scriptBytes[args[1]]);
				break;
			case 38:
				GameScreen.instance.hero.consume(scriptBytes[args[0]], scriptBytes[args[1]]);
				break;
			case 39:
				GameScreen.instance.hero.appendStatus(scriptBytes[args[0]], scriptBytes[args[1]],
						scriptBytes[args[2]]);
				break;
			case 40:
				GameScreen.instance.hero.releaseSlot(scriptBytes[args[0]], scriptBytes[args[1]],
						scriptBytes[args[2]]);
				break;
			case 16:
				GameScreen.instance.showIcon(args[0], args[1]);
				break;
			case 27:
				GameScreen.instance.showPopup(args[0], args[1], args[2]);
				break;
			case 28:
				GameScreen.instance.setPopupsEnabled(args[0]);
				break;
			case 1:
				GameScreen.instance.setVariable(args[0], args[1]);
				break;
			// Unknown opcodes do nothing, and the position has already moved on.
			default:
				break;
		}
	}
}
