/*
 * Loads a module image into string, function, export and import tables, links modules by name, and
 * interprets their stack bytecode, handing native operations to subclasses through callNative.
 * Scripts refer to objects by int handles: sign-bit handles index a module's string table, and the
 * others carry a heap slot in the low 16 bits with a kind tag and a generation above it. The heap,
 * its free list and the module registry are static, shared by every instance and guarded by
 * heapLock. A suspended run is snapshotted into savedState, and a later run of entry point 3 after
 * resumeWithValue continues from it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class EtfVm {
	/**
	 * Set from the low byte of the header code; a value of 1 or more makes parseImage require the
	 * export and import sections.
	 */
	private byte version = 0;
	public String name;
	public Object host;
	/**
	 * Zero gives the module its own operand stack and adds its exports to the starting
	 * exportCount; any other value replaces that count.
	 */
	private short flags;
	private short moduleId;
	private int[] globals;
	/**
	 * A frame holds the arguments from bp, then the locals, then four saved words: bp, module,
	 * function and return pc.
	 */
	private int[] stack;
	/**
	 * Index of the top entry; -1 means empty, and callIndex then returns 0.
	 */
	private int sp;
	private int bp;
	private int currentModule;
	/**
	 * Frames pushed since interpret was entered; a return at zero leaves interpret instead of
	 * popping a frame.
	 */
	private int callDepth;
	private int pc;
	private int funcIndex;
	protected static Object[] heap;
	/**
	 * Circular free list: each free slot links to the next, freeHead is a sentinel whose successor
	 * is handed out next, and a link of 0 marks a slot in use.
	 */
	private static short[] heapNext;
	private static int freeHead;
	private static int freeTail;
	/**
	 * One counter per slot, bumped on each new use so that release can spot stale handles; masked
	 * to 0..255, it repeats after 256 uses.
	 */
	private static byte[] generations;
	private static int nextSlot;
	/**
	 * Slots below this count form the storeObject ring and never enter the free list; the ring
	 * mask needs a power of two.
	 */
	protected static int reservedSlots;
	private String[] strings;
	private byte[] code;
	private int[] functions;
	private Hashtable exports;
	protected String[] imports;
	private EtfVm[] modules;
	private int exportCount = 5;
	private boolean suspended;
	private int[] savedState;
	private int funcBase;
	private boolean resumeRequested;
	private int resumeValue;
	private boolean running;
	/**
	 * Reused for native-call arguments and not cleared, so entries past the argument count keep
	 * older values.
	 */
	private int[] argBuffer = new int[20];
	private static Hashtable modulesByName = new Hashtable();
	private static Object heapLock = new Object();
	private byte traceLevel;
	/**
	 * One bit per heap slot that pinObject fixed for this instance; reset frees every marked slot.
	 */
	private byte[] pinnedBits;
	/**
	 * Indexed by opcode and added to pc after each instruction that falls through, so it must
	 * match the operand layout that interpret reads.
	 */
	private static byte[] operandLengths = new byte[] { 0, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 5, 6, 6, 0, 0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 2, 0,
			0, 0, 3, 3, 3, 4, 1, 1, 5, 2, 2, 2, 2, 0, 0, 2, 0, 0, 1, 1, 5, 3, 2,
			1, 1, 2, 1, 3, 1, 1, 5, 5, 3, 0, 13, 9, 3, 6, 6, 9, 6, 7, 5, 5 };
	/**
	 * Indexed by opcode and added to sp after the same instructions, giving each opcode's net push
	 * or pop.
	 */
	private static byte[] stackEffects = new byte[] { 0, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, 0, 1, 1, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1,
			1, -1, 1, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0,
			0, 0, 0, -2, 1, 1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1, 1, 0, 3, 2,
			2, 2, 2, 0, 1, 2, -1, 0 };

	/**
	 * A Session host turns on trace level 2, under which global writes are reported to
	 * DownloadQueue.traceAccess.
	 */
	protected EtfVm(Object host) {
		this.host = host;
		if (host instanceof Session)
			this.traceLevel = 2;
	}

	public final void load(byte[] image) throws IOException {
		parseImage(image);
		this.sp = -1;
		this.bp = -1;
		this.pc = 0;
		this.funcIndex = 0;
		initHeap();
	}

	/**
	 * Builds a 128-slot heap only if none exists: slot 31's link is the sentinel, slots 32..127
	 * are chained in order, and 127 links back to 31.
	 */
	private static void initHeap() {
		if (heap == null) {
			reservedSlots = 32;
			heap = new Object[128];
			heapNext = new short[128];
			int i = reservedSlots - 1;
			while (i < 127) {
				heapNext[i] = ((short) (i + 1));
				i++;
			}
			heapNext[127] = ((short) (reservedSlots - 1));
			freeHead = reservedSlots - 1;
			freeTail = 127;
			generations = new byte[128];
		}
	}

	public final boolean isSuspended() {
		return this.suspended;
	}

	public final void suspend() {
		this.suspended = true;
	}

	/**
	 * May run before or after interpret saves its snapshot: the flag and value are kept for
	 * runFunction, and an existing snapshot is patched directly.
	 */
	public final void resumeWithValue(int value) {
		this.resumeRequested = true;
		// kept for a suspend whose state is not saved yet (a connection thread can answer first)
		this.resumeValue = value;
		// The last element of a snapshot is the saved top of stack, so the resume value replaces
		// it.
		if (this.savedState != null)
			this.savedState[this.savedState.length - 1] = value;
	}

	/**
	 * The layout is bp, module, pc, function and depth, then stack[0..sp], for sp+6 ints. Example:
	 * sp 2 gives 8 ints, with the stack at 5..7.
	 */
	private int[] saveState() {
		int[] state = new int[this.sp + 6];
		state[0] = this.bp;
		state[1] = this.currentModule;
		state[2] = this.pc;
		state[3] = this.funcIndex;
		state[4] = this.callDepth;
		if (this.sp >= 0) {
			System.arraycopy(this.stack, 0, state, 5, this.sp + 1);
		}
		return state;
	}

	/**
	 * sp is recovered from the length, so 8 ints restore sp 2; funcBase is recomputed because it
	 * is not stored.
	 */
	private void restoreState(int[] state) {
		this.bp = state[0];
		this.currentModule = state[1];
		this.pc = state[2];
		this.funcIndex = state[3];
		this.callDepth = state[4];
		this.funcBase = (this.funcIndex * 3);
		this.sp = (state.length - 6);
		if (this.sp >= 0) {
			System.arraycopy(state, 5, this.stack, 0, this.sp + 1);
		}
	}

	/**
	 * Runs once per instance: entry 0 is this module, and entry i+1 is the registered module named
	 * imports[i], or null if none is registered, so modules must be registered first.
	 */
	public final void linkModules() {
		if (this.modules == null) {
			this.modules = new EtfVm[this.imports.length + 1];
			this.modules[0] = this;
			for (int i = 0; i < this.imports.length; i++)
				this.modules[(i + 1)] = ((EtfVm) modulesByName.get(this.imports[i]));
		}
	}

	public static void registerModule(EtfVm module) {
		modulesByName.put(module.name, module);
	}

	public static void clearModules() {
		modulesByName.clear();
	}

	/**
	 * Reads a header, an optional string section, a required code section and, from version 1,
	 * export and import sections; each size is checked against the bytes consumed, and a mismatch
	 * throws IOException.
	 */
	public final void parseImage(byte[] data) throws IOException {
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
		int headCode = din.readInt();
		if (headCode != 1162300418 && headCode != 1162300419) {
			throw new IOException("Invalid ETF file! Head Code miss match.");
		}
		this.version = ((byte) headCode);
		this.flags = din.readShort();
		this.moduleId = din.readShort();

		// These four bytes, and below two strings and an int, are read but not kept.
		din.skip(4L);

		short globalSize = din.readShort();
		short stackSize = din.readShort();
		StreamUtil.readString(din);
		StreamUtil.readString(din);
		din.readInt();

		short secName = din.readShort();
		String[] stringTable;
		short remainingBytes;
		int i;
		short funcCount;
		int totalCodeSize;
		int offset;
		int index;
		if (secName == 21332) {
			short stringCount = din.readShort();
			if (stringCount <= 0) {
				throw new IOException("Invalid ETF file!");
			}
			stringTable = new String[stringCount];
			remainingBytes = din.readShort();
			i = 0;
			// Each string is charged 1 + 2*length bytes below 128 chars, otherwise 2 + 2*length;
			// the count must reach exactly zero with every declared entry filled.
			while (remainingBytes > 0) {
				if (i >= stringTable.length) {
					throw new IOException("Invalid ETF file!");
				}
				String str = StreamUtil.readString(din);
				if (str.length() < 128)
					remainingBytes = (short) (remainingBytes - (1 + 2 * str.length()));
				else {
					remainingBytes = (short) (remainingBytes - (2 + 2 * str.length()));
				}
				stringTable[(i++)] = str;
			}
			if ((remainingBytes != 0) || (i != stringTable.length)) {
				throw new IOException("Invalid ETF file!");
			}
			secName = din.readShort();
		} else {
			stringTable = new String[0];
		}
		if (secName == 17236) {
			funcCount = din.readShort();
			if (funcCount <= 0) {
				throw new IOException("Invalid ETF file!");
			}
			int[] localFunctions = new int[funcCount * 3];
			totalCodeSize = din.readInt();
			// totalCodeSize also counts each function's header bytes, so it bounds the code array
			// from above.
			if (totalCodeSize < 0 || totalCodeSize > data.length) {
				throw new IOException("Invalid ETF file!");
			}
			byte[] codeData = new byte[totalCodeSize];
			offset = 0;
			index = 0;
			i = 0;
			// Each function has a 1-byte name length, the name (skipped), a 2-byte local count, a
			// 4-byte body size and the body. Example: bodies of 10 and 6 bytes get the ranges
			// 0..10 and 10..16.
			while (i < funcCount) {
				int nameLength = din.readByte() & 0xFF;
				totalCodeSize--;
				din.skip(nameLength);

				totalCodeSize -= nameLength;
				int localCount = din.readShort() & 0xFFFF;
				totalCodeSize -= 2;
				int bodySize = din.readInt();
				totalCodeSize -= 4;
				if (bodySize < 0 || bodySize > codeData.length - offset) {
					throw new IOException("Invalid ETF file!");
				}

				localFunctions[index] = (nameLength << 16 | localCount);

				localFunctions[(index + 1)] = offset;
				din.read(codeData, offset, bodySize);

				localFunctions[(index + 2)] = (offset + bodySize);

				offset += bodySize;

				totalCodeSize -= bodySize;
				index += 3;

				i++;
			}

			if (totalCodeSize != 0) {
				throw new IOException("Invalid ETF file!");
			}

			if (this.version >= 1) {
				short secNameExport = din.readShort();
				if (secNameExport != 17218) {
					throw new IOException("Invalid ETF file!");
				}
				short exportCount = din.readShort();
				if (exportCount < 0) {
					throw new IOException("Invalid ETF file!");
				}
				this.exports = new Hashtable();
				short secSizeExport = din.readShort();
				index = 0;
				// Export names map to this module's function numbers; each name costs the same as
				// in the string section, plus 2 for the number.
				while (index < exportCount) {
					String functionName = StreamUtil.readString(din);
					if (functionName.length() < 128)
						secSizeExport = (short) (secSizeExport - (1 + 2 * functionName.length()));
					else {
						secSizeExport = (short) (secSizeExport - (2 + 2 * functionName.length()));
					}
					short functionIndex = din.readShort();
					secSizeExport = (short) (secSizeExport - 2);
					this.exports.put(functionName, new Short(functionIndex));
					index++;
				}
				if (secSizeExport != 0) {
					throw new IOException("Invalid ETF file!");
				}
				if (this.flags == 0) {
					this.exportCount += this.exports.size();
				} else
					this.exportCount = this.exports.size();

				short secImportName = din.readShort();
				if (secImportName != 19522) {
					throw new IOException("Invalid ETF file!");
				}
				short importCount = din.readShort();
				if (importCount < 0) {
					throw new IOException("Invalid ETF file!");
				}
				this.imports = new String[importCount];
				short secImportSize = din.readShort();
				index = 0;
				while (index < importCount) {
					this.imports[index] = StreamUtil.readString(din);
					if (this.imports[index].length() < 128)
						secImportSize = (short) (secImportSize - (1 + 2 * this.imports[index].length()));
					else {
						secImportSize = (short) (secImportSize - (2 + 2 * this.imports[index].length()));
					}

					index++;
				}

				if (secImportSize != 0) {
					throw new IOException("Invalid ETF file!");
				}
			}

			// Sizes are unsigned 16-bit; with nonzero flags no stack is set here, and that
			// module's code runs on the stack of the instance interpreting it.
			this.globals = new int[globalSize & 0xFFFF];
			if (this.flags == 0)
				this.stack = new int[stackSize & 0xFFFF];
			this.strings = stringTable;
			this.functions = localFunctions;
			this.code = codeData;
		} else {
			throw new IOException("Invalid ETF file!");
		}
	}

	/**
	 * Drops the tables and frees only the slots marked in pinnedBits; bit j of byte i stands for
	 * slot i*8+j.
	 */
	public final void reset() {
		this.globals = null;
		this.stack = null;
		this.strings = null;
		this.functions = null;
		if (this.pinnedBits != null) {
			for (int i = 0; i < this.pinnedBits.length; i++) {
				byte bits = this.pinnedBits[i];
				for (int j = 0; j < 8; j++) {
					int index = i << 3 | j;
					if (index >= heap.length)
						break;
					if ((bits & 1 << j) != 0)
						heapFree(index);
				}
			}
			this.pinnedBits = null;
		}
	}

	/**
	 * Takes the sentinel's successor; the pool grows first when that successor is the tail, so the
	 * current tail is never handed out.
	 */
	private static int heapAlloc() {
		synchronized (heapLock) {
			// Grows by half. Example: 128 becomes 192, with slots 128..190 chained forward, 191
			// linked back to the sentinel and the old tail 127 linked to 128.
			if (heapNext[freeHead] == freeTail) {
				int newSize = heap.length / 2;
				Object[] newHeap = new Object[heap.length + newSize];
				short[] newNext = new short[heap.length + newSize];
				byte[] newGenerations = new byte[heap.length + newSize];
				System.arraycopy(heap, 0, newHeap, 0, heap.length);
				System.arraycopy(heapNext, 0, newNext, 0, heap.length);
				int i = heap.length;
				while (i < newNext.length) {
					newNext[i] = ((short) (i + 1));
					i++;
				}
				newNext[(newNext.length - 1)] = ((short) freeHead);
				newNext[freeTail] = ((short) heap.length);
				System.arraycopy(generations, 0, newGenerations, 0, heap.length);
				heap = newHeap;
				heapNext = newNext;
				freeTail = newNext.length - 1;
				generations = newGenerations;
			}
			int free = heapNext[freeHead] & 0xFFFF;
			heapNext[freeHead] = heapNext[free];
			heapNext[free] = 0;
			return free;
		}
	}

	/**
	 * Appends after the tail; the tail's link points at the sentinel, so the freed slot inherits
	 * it and the cycle stays closed.
	 */
	public static void heapFree(int free) {
		synchronized (heapLock) {
			heap[free] = null;
			short tail = heapNext[freeTail];
			heapNext[freeTail] = ((short) free);
			heapNext[free] = tail;
			freeTail = free;
		}
	}

	/**
	 * With the sign bit clear, bits 26-29 pick the modules entry and the low 26 bits the global;
	 * with it set, the handle is a local at bp plus the low bits. Example: 0x04000005 reads global
	 * 5 of modules[1].
	 */
	public final int getGlobal(int index) {
		if ((index & 0x80000000) == 0) {
			int module;
			if ((module = index >> 26 & 0xF) == 0) {
				index &= 67108863;
				return this.globals[index];
			}
			index &= 67108863;
			return this.modules[module].globals[index];
		}

		index &= 67108863;
		return this.stack[(this.bp + index)];
	}

	public final void setGlobal(int index, int value) {
		if ((index & 0x80000000) == 0) {
			int module;
			if ((module = index >> 26 & 0xF) == 0) {
				this.globals[index & 1073741823] = value;
			} else {
				this.modules[module].globals[index & 67108863] = value;
			}
			// The trace reports the encoded index, not the slot.
			if (this.traceLevel == 2)
				DownloadQueue.traceAccess(((Session) this.host).name, index, value);
		} else {
			this.stack[(this.bp + (index & 1073741823))] = value;
		}
	}

	/**
	 * Primitive arrays yield the element, booleans as 1 or 0; an Object[] yields an element
	 * reference instead. Example: 0x40000007 with index 3 gives 0x60030007.
	 */
	private static int arrayGet(int arrayRef, int index) {
		int arrayIndex = arrayRef;
		if ((arrayRef & 0x40000000) != 0) {
			return arrayIndex & 0x4000FFFF | index << 16 | 0x20000000;
		}
		Object arrayObject = heap[(arrayIndex &= 65535)];
		switch (arrayRef >> 16 & 0xF) {
		case 0:
			return ((boolean[]) arrayObject)[index] ? 1 : 0;
		case 1:
			return ((byte[]) arrayObject)[index];
		case 2:
			return ((short[]) arrayObject)[index];
		case 3:
			return ((int[]) arrayObject)[index];
		}
		return 0;
	}

	/**
	 * Object[] elements receive the object that the value handle resolves to; primitive values are
	 * narrowed to the element type.
	 */
	private void arraySet(int arrayRef, int index, int value) {
		int arrayIndex = arrayRef;
		Object arrayObject = heap[(arrayIndex &= 65535)];
		if ((arrayRef & 0x40000000) != 0) {
			((Object[]) arrayObject)[index] = resolveObject(value);
			return;
		}
		switch (arrayRef >> 16 & 0xF) {
		case 0:
			((boolean[]) arrayObject)[index] = (value != 0);
			break;
		case 1:
			((byte[]) arrayObject)[index] = ((byte) value);
			break;
		case 2:
			((short[]) arrayObject)[index] = ((short) value);
			break;
		case 3:
			((int[]) arrayObject)[index] = value;
		}
	}

	// Negative handles refer to string-table entries of a module; the others index the shared heap.
	public final Object resolveObject(int index) {
		if (index == 0)
			return null;
		short module;
		// Bits 16-30 give a module id, where 0 means this instance; otherwise the current module
		// is tried first, then modules[1..], and null results when none matches.
		if ((index & 0x80000000) != 0) {
			if ((module = (short) (index >> 16 & 0x7FFF)) == 0) {
				index &= 65535;
				return this.strings[index];
			}
			if (module == this.modules[this.currentModule].moduleId) {
				index &= 65535;
				return this.modules[this.currentModule].strings[index];
			}
			for (int i = 1; i < this.modules.length; i++) {
				if (module == this.modules[i].moduleId) {
					index &= 65535;
					return this.modules[i].strings[index];
				}
			}

			return null;
		}
		Object object = heap[(index & 65535)];
		// An element reference (bits 30 and 29) reads index bits 16-28 of the stored Object[];
		// without bit 29 the array itself is returned.
		if ((index & 0x40000000) != 0) {
			Object[] array = (Object[]) object;
			if ((index & 0x20000000) != 0) {
				index >>= 16;
				index &= 8191;
				return array[index];
			}
			return array;
		}

		return object;
	}

	/**
	 * Frees only a slot outside the ring, within the heap and in use, named by a handle that is
	 * neither a string nor an element reference and carries the current generation; anything else
	 * is ignored.
	 */
	public final void release(int index) {
		if ((index & 0xFFFF) < reservedSlots)
			return;
		if ((index & 0x80000000) != 0)
			return;
		if ((index & 0xFFFF) >= heap.length)
			return;
		if ((index & 0x20000000) == 536870912)
			return;
		if (heapNext[(index & 0xFFFF)] > 0)
			return;
		// Once a slot is taken again its counter has moved on, so an older handle no longer
		// matches bits 21-28.
		if ((index >> 21 & 0xFF) != (generations[(index & 0xFFFF)] & 0xFF))
			return;

		int slot = index & 65535;
		if (this.pinnedBits != null) {
			int byteIndex = slot >> 3;
			if (byteIndex < this.pinnedBits.length)
				this.pinnedBits[byteIndex] &= ~(1 << (slot & 7));
		}
		heapFree(slot);
	}

	// Encodes the kind of the stored object in the upper bits of the handle.
	private static int tagRef(Object obj, int index) {
		// A boolean[] keeps tag 0; byte, short and int arrays get tags 1-3 in bits 16-19, an
		// Object[] gets bit 30, and any other object gets tag 4.
		if ((obj instanceof boolean[]))
			return index;
		if ((obj instanceof byte[]))
			return index | 65536;
		if ((obj instanceof short[]))
			return index | 131072;
		if ((obj instanceof int[]))
			return index | 196608;
		if ((obj instanceof Object[]))
			return index | 0x40000000;
		index |= 262144;
		return index;
	}

	private static int bumpGeneration(int slot) {
		generations[slot] += 1;

		return (generations[slot] & 0xFF) << 21;
	}

	/**
	 * Uses the next ring slot (after 31 comes 0), so the handle lasts only until the ring comes
	 * round, unless pinObject moves the object. Null yields handle 0.
	 */
	public static int storeObject(Object object) {
		synchronized (heapLock) {
			if (object == null) {
				return 0;
			}
			heap[nextSlot] = object;

			int index = nextSlot;
			nextSlot = (nextSlot + 1 & reservedSlots - 1);
			index |= bumpGeneration(index);
			index = tagRef(object, index);
			return index;
		}
	}

	// Runs bytecode until the outermost function returns or the VM gets suspended.
	private void interpret(boolean ignoreSuspend) {
		// Working copies of the current module's tables; every call or return that changes
		// currentModule reloads them.
		int[] f = this.modules[this.currentModule].functions;
		byte[] c = this.modules[this.currentModule].code;
		int funcEnd = f[(this.funcBase + 2)];
		while (this.pc < funcEnd) {
			// Checked before each instruction, so the snapshot resumes at the first instruction
			// not yet run.
			if ((!ignoreSuspend) && (this.suspended)) {
				this.savedState = saveState();
				if (this.resumeRequested)
					this.savedState[this.savedState.length - 1] = this.resumeValue;
				return;
			}
			byte opcode;
			switch (opcode = c[this.pc]) {
			case 0:
				break;
			case 1:
				// Binary operators combine stack[sp-1] and stack[sp] into stack[sp-1], and the
				// table drops the top; a zero divisor throws ArithmeticException, which
				// runFunction catches.
				this.stack[(this.sp - 1)] += this.stack[this.sp];
				break;
			case 2:
				this.stack[(this.sp - 1)] -= this.stack[this.sp];
				break;
			case 3:
				this.stack[(this.sp - 1)] *= this.stack[this.sp];
				break;
			case 4:
				this.stack[(this.sp - 1)] /= this.stack[this.sp];
				break;
			case 5:
				this.stack[(this.sp - 1)] %= this.stack[this.sp];
				break;
			case 6:
				// Logical and/or: any nonzero operand is true, and the result is 1 or 0.
				this.stack[(this.sp - 1)] = ((this.stack[(this.sp - 1)] != 0) && (this.stack[this.sp] != 0) ? 1 : 0);

				break;
			case 7:
				this.stack[(this.sp - 1)] = ((this.stack[(this.sp - 1)] == 0) && (this.stack[this.sp] == 0) ? 0 : 1);

				break;
			case 8:
				this.stack[(this.sp - 1)] &= this.stack[this.sp];
				break;
			case 9:
				this.stack[(this.sp - 1)] |= this.stack[this.sp];
				break;
			case 10:
				this.stack[(this.sp - 1)] <<= this.stack[this.sp];
				break;
			case 11:
				this.stack[(this.sp - 1)] >>= this.stack[this.sp];
				break;
			case 17:
				this.stack[(this.sp - 1)] = (this.stack[(this.sp - 1)] == this.stack[this.sp] ? 1 : 0);

				break;
			case 18:
				this.stack[(this.sp - 1)] = (this.stack[(this.sp - 1)] > this.stack[this.sp] ? 1 : 0);

				break;
			case 19:
				this.stack[(this.sp - 1)] = (this.stack[(this.sp - 1)] < this.stack[this.sp] ? 1 : 0);

				break;
			case 20:
				// Compares the top with a signed byte operand; 23 is the not-equal test.
				this.stack[this.sp] = (this.stack[this.sp] == c[(this.pc + 1)] ? 1 : 0);

				break;
			case 21:
				this.stack[this.sp] = (this.stack[this.sp] > c[(this.pc + 1)] ? 1 : 0);

				break;
			case 22:
				this.stack[this.sp] = (this.stack[this.sp] < c[(this.pc + 1)] ? 1 : 0);

				break;
			case 23:
				this.stack[this.sp] = (this.stack[this.sp] == c[(this.pc + 1)] ? 0 : 1);

				break;
			case 24:
				this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))] += 1;
				break;
			case 12:
				// Bits 2-5 of the operand's first byte select an entry of the current module's own
				// modules table, and 0 selects its own globals; the import path masks the index
				// with 0x3FFFFFF.
				if ((c[(this.pc + 1)] & 0x3C) == 0) {
					this.modules[this.currentModule].globals[ByteReader.readInt(c, this.pc + 1)] += 1;
				} else {
					this.modules[this.currentModule].modules[(c[(this.pc + 1)] >> 2 & 0xF)].globals[(ByteReader
							.readInt(c, this.pc + 1) & 0x3FFFFFF)] += 1;
				}
				if (this.traceLevel == 2) {
					if ((c[(this.pc + 1)] & 0x3C) == 0) {
						DownloadQueue.traceAccess(((Session) this.host).name, ByteReader.readInt(c, this.pc + 1),
								this.modules[this.currentModule].globals[ByteReader.readInt(c, this.pc + 1)]);

					} else {
						DownloadQueue.traceAccess(((Session) this.host).name, ByteReader.readInt(c, this.pc + 1),
								this.modules[this.currentModule].modules[(c[(this.pc + 1)] >> 2 & 0xF)].globals[(ByteReader
										.readInt(c, this.pc + 1) & 0x3FFFFFF)]);
					}

				}

				break;
			case 13:
				if ((c[(this.pc + 1)] & 0x3C) == 0)
					this.stack[(this.sp + 1)] = (this.modules[this.currentModule].globals[ByteReader.readInt(c,
							this.pc + 1)] + c[(this.pc + 5)]);
				else {
					this.stack[(this.sp + 1)] = (this.modules[this.currentModule].modules[(c[(this.pc + 1)] >> 2 & 0xF)].globals[(ByteReader
							.readInt(c, this.pc + 1) & 0x3FFFFFF)] + c[(this.pc + 5)]);
				}

				break;
			case 14:
				if ((c[(this.pc + 1)] & 0x3C) == 0)
					this.stack[(this.sp + 1)] = (this.modules[this.currentModule].globals[ByteReader.readInt(c,
							this.pc + 1)] - c[(this.pc + 5)]);
				else {
					this.stack[(this.sp + 1)] = (this.modules[this.currentModule].modules[(c[(this.pc + 1)] >> 2 & 0xF)].globals[(ByteReader
							.readInt(c, this.pc + 1) & 0x3FFFFFF)] - c[(this.pc + 5)]);
				}

				break;
			case 25:
				this.stack[(this.sp + 1)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))];

				this.stack[(this.sp + 1)] += c[(this.pc + 5)];
				break;
			case 26:
				this.stack[(this.sp + 1)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))];

				this.stack[(this.sp + 1)] -= c[(this.pc + 5)];
				break;
			case 27:
				this.stack[(this.sp + 1)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))];

				break;
			case 28:
				this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))] = this.stack[this.sp];
				break;
			case 29:
				// Copies the entry that lies the byte operand below the top; 0 duplicates the top.
				this.stack[(this.sp + 1)] = this.stack[(this.sp - c[(this.pc + 1)])];
				break;
			case 33:
				// Targets are unsigned 16-bit offsets from the function start (start 100 plus 16
				// gives pc 116); continue skips the table updates.
				this.pc = (f[(this.funcBase + 1)] + (ByteReader.readShort(c, this.pc + 1) & 0xFFFF));
				continue;
			case 34:
				// The condition is popped here when taken, since continue skips the table; when
				// not taken, the table pops it.
				if (this.stack[this.sp] != 0) {
					this.pc = (f[(this.funcBase + 1)] + (ByteReader.readShort(c, this.pc + 1) & 0xFFFF));
					this.sp -= 1;
					continue;
				}

				break;
			case 35:
				if (this.stack[this.sp] == 0) {
					this.pc = (f[(this.funcBase + 1)] + (ByteReader.readShort(c, this.pc + 1) & 0xFFFF));
					this.sp -= 1;
					continue;
				}

				break;
			case 36:
			case 46:
				int argc = c[(this.pc + 1)] & 0xFF;
				int fn;
				int calledModule;
				if (opcode == 36) {
					fn = ByteReader.readShort(c, this.pc + 2) & 0xFFFF;
					calledModule = this.currentModule;
				} else {
					fn = this.stack[this.sp] & 0xFFFF;
					this.sp -= 1;
					calledModule = 0;
				}
				if ((fn & 0xF000) != 0) {
					calledModule = (fn & 0xF000) >> 12;
					// In a module other than modules[0], a direct call's module bits index that
					// module's imports, so the target is found in this.modules by identity.
					if ((this.currentModule != 0) && (opcode == 36)) {
						EtfVm module = this.modules[this.currentModule].modules[calledModule];
						for (int i = 0; i < this.modules.length; i++) {
							if (module == this.modules[i]) {
								calledModule = i;
								break;
							}
						}
					}
					f = this.modules[calledModule].functions;
					c = this.modules[calledModule].code;
					fn &= 4095;
				} else if (opcode == 36) {
					calledModule = this.currentModule;
				} else {
					calledModule = 0;
					f = this.modules[0].functions;
					c = this.modules[0].code;
				}
				// Example: sp 9 with 2 arguments and 3 locals gives bp 8, locals at 10..12, saved
				// words at 13..16 and sp 16.
				int newBp = this.sp - argc + 1;
				int locals = f[(fn * 3)] & 0xFFFF;

				for (int i = this.sp + 1; i <= this.sp + locals; i++)
					this.stack[i] = 0;
				this.sp += locals;
				this.stack[(this.sp + 1)] = this.bp;
				this.stack[(this.sp + 2)] = this.currentModule;
				this.stack[(this.sp + 3)] = this.funcIndex;
				// The return pc skips the call: 4 bytes for 36 and 2 for 46.
				if (opcode == 36)
					this.stack[(this.sp + 4)] = (this.pc + 4);
				else
					this.stack[(this.sp + 4)] = (this.pc + 2);
				this.sp += 4;
				this.bp = newBp;
				this.currentModule = calledModule;
				this.callDepth += 1;
				this.funcIndex = fn;
				this.funcBase = (this.funcIndex * 3);
				this.pc = f[(this.funcBase + 1)];
				funcEnd = f[(this.funcBase + 2)];
				continue;
			case 37:
				if (this.callDepth == 0)
					return;
				this.pc = this.stack[this.sp];
				this.funcIndex = this.stack[(this.sp - 1)];
				this.currentModule = this.stack[(this.sp - 2)];
				f = this.modules[this.currentModule].functions;
				c = this.modules[this.currentModule].code;
				// sp drops to bp-1, removing the arguments, the locals and the frame.
				int fp = this.bp;
				this.bp = this.stack[(this.sp - 3)];
				this.callDepth -= 1;
				this.sp = (fp - 1);
				this.funcBase = (this.funcIndex * 3);
				funcEnd = f[(this.funcBase + 2)];
				continue;
			case 38:
				if (this.callDepth == 0)
					return;
				// The value lies above the saved words, so they sit one lower than in 37; it lands
				// at the old bp. Example: bp 8 leaves the result at stack[8], with sp 8.
				int rval = this.stack[this.sp];
				this.pc = this.stack[(this.sp - 1)];
				this.funcIndex = this.stack[(this.sp - 2)];
				this.currentModule = this.stack[(this.sp - 3)];
				f = this.modules[this.currentModule].functions;
				c = this.modules[this.currentModule].code;
				fp = this.bp;
				this.bp = this.stack[(this.sp - 4)];
				this.callDepth -= 1;
				this.sp = fp;
				this.stack[this.sp] = rval;
				this.funcBase = (this.funcIndex * 3);
				funcEnd = f[(this.funcBase + 2)];
				continue;
			case 57:
				release(this.stack[this.sp]);
				this.stack[this.sp] = 0;
				break;
			case 56:
				int[] data = this.stack;
				int top = this.sp;
				// Replaces the length on top with a new array's handle: types 0-3 are primitive
				// and use the type as tag, 11 is a String[], and any other type is an Object[]
				// with bit 30.
				short elementType = c[(this.pc + 1)];
				int size = this.stack[this.sp];

				int free = heapAlloc();
				switch (elementType) {
				case 0:
					heap[free] = new boolean[size];
					break;
				case 1:
					heap[free] = new byte[size];
					break;
				case 2:
					heap[free] = new short[size];
					break;
				case 3:
					heap[free] = new int[size];
					break;
				case 11:
					heap[free] = new String[size];
					break;
				default:
					heap[free] = new Object[size];
				}
				int bits = bumpGeneration(free);
				if (elementType < 4)
					data[top] = (free | elementType << 16 | bits);
				else
					data[top] = (free | 0x40000000 | bits);

				break;
			case 71:
				int[] arr = (int[]) resolveObject(this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))]);
				this.stack[(this.sp + 1)] = arr[c[(this.pc + 5)]];
				break;
			case 72:
				this.stack[(this.sp + 1)] = c[(this.pc + 1)];

				arr = (int[]) resolveObject(this.stack[(this.bp + ByteReader.readInt(c, this.pc + 2))]);
				this.stack[(this.sp + 2)] = arr[c[(this.pc + 6)]];
				break;
			case 73:
				int offset = this.stack[this.sp];
				offset += this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))];

				this.stack[(this.sp - 1)] = arrayGet(this.stack[(this.sp - 1)], offset);
				break;
			case 74:
				offset = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))];

				this.stack[this.sp] = arrayGet(this.stack[this.sp], offset);
				break;
			case 40:
				this.stack[this.sp] = arrayGet(this.stack[this.sp], c[(this.pc + 1)]);
				break;
			case 41:
				arraySet(this.stack[this.sp], c[(this.pc + 1)], this.stack[(this.sp - 1)]);
				break;
			case 54:
				this.stack[(this.sp - 1)] = arrayGet(this.stack[(this.sp - 1)], this.stack[this.sp]);
				break;
			case 55:
				arraySet(this.stack[(this.sp - 1)], this.stack[this.sp], this.stack[(this.sp - 2)]);
				break;
			case 58:
				int[] values = new int[ByteReader.readShort(c, this.pc + 1)];
				this.stack[(this.sp + 1)] = storeObject(values);
				break;
			case 59:
				arr = (int[]) resolveObject(this.stack[(this.sp - 1)]);

				this.stack[(this.sp - 1)] = arr[(this.stack[this.sp] & 0x3FFFFFFF)];
				break;
			case 42:
				arr = (int[]) resolveObject(this.stack[this.sp]);

				this.stack[this.sp] = arr[c[(this.pc + 1)]];
				break;
			case 43:
				arr = (int[]) resolveObject(this.stack[this.sp]);

				arr[(c[(this.pc + 1)] & 0x3FFFFFFF)] = this.stack[(this.sp - 1)];
				break;
			case 60:
				arr = (int[]) resolveObject(this.stack[(this.sp - 1)]);

				arr[(this.stack[this.sp] & 0x3FFFFFFF)] = this.stack[(this.sp - 2)];
				break;
			case 61:
				if ((c[(this.pc + 1)] & 0x3C) == 0) {
					this.stack[(this.sp + 1)] = this.modules[this.currentModule].globals[ByteReader.readInt(c,
							this.pc + 1)];
				} else {
					this.stack[(this.sp + 1)] = this.modules[this.currentModule].modules[(c[(this.pc + 1)] >> 2 & 0xF)].globals[(ByteReader
							.readInt(c, this.pc + 1) & 0x3FFFFFF)];
				}

				break;
			case 62:
				if ((c[(this.pc + 1)] & 0x3C) == 0) {
					this.modules[this.currentModule].globals[ByteReader.readInt(c,
							this.pc + 1)] = this.stack[this.sp];
				} else {
					this.modules[this.currentModule].modules[(c[(this.pc + 1)] >> 2 & 0xF)].globals[(ByteReader.readInt(
							c, this.pc + 1) & 0x3FFFFFF)] = this.stack[this.sp];
				}

				if (this.traceLevel == 2) {
					DownloadQueue.traceAccess(((Session) this.host).name,
							ByteReader.readInt(c, this.pc + 1), this.stack[this.sp]);
				}

				break;
			case 63:
				// Outside modules[0], the module bits are rewritten from an import index to a
				// this.modules index, as for calls.
				int index = ByteReader.readShort(c, this.pc + 1);
				if (this.currentModule != 0) {
					calledModule = (index & 0xF000) >> 12;
					EtfVm module = this.modules[this.currentModule].modules[calledModule];
					for (int i = 0; i < this.modules.length; i++) {
						if (module == this.modules[i]) {
							calledModule = i;
							break;
						}
					}
					index = (short) (index & 0xFFF | calledModule << 12);
				}
				this.stack[(this.sp + 1)] = index;
				break;
			case 44:
				// Table switch: the default offset is at pc+1, the keys run from pc+3 to pc+7, and
				// 16-bit offsets from pc+11 count from the instruction end, with 65535 meaning
				// default. Example: keys 5..7 and value 6 give instSize 17 and a read at pc+13.
				int firstKey = ByteReader.readInt(c, this.pc + 3);
				int lastKey = ByteReader.readInt(c, this.pc + 7);
				int value = this.stack[this.sp];
				int n = lastKey - firstKey + 1;

				int defaultOffset = ByteReader.readShort(c, this.pc + 1) & 0xFFFF;
				int instSize = 11 + 2 * n;
				if ((value < firstKey) || (value > lastKey))
					this.pc += defaultOffset;
				else {
					offset = ByteReader.readShort(c, this.pc + 11 + (value - firstKey << 1)) & 0xFFFF;
					if (offset == 65535)
						this.pc += defaultOffset;
					else {
						this.pc += offset;
					}
				}
				this.pc += instSize;
				break;
			case 45:
				// Lookup switch: keys, sorted for the binary search, are a byte for width 1, a
				// short for 2 and an int otherwise, each followed by a 16-bit offset counted from
				// the instruction end.
				int count = ByteReader.readShort(c, this.pc + 3);
				int type = c[(this.pc + 5)];
				value = this.stack[this.sp];

				instSize = 6 + count * (type + 2);
				defaultOffset = this.pc + 6;
				offset = -1;
				int left = 0;
				int right = count - 1;
				while (left <= right) {
					int mid = left + right >> 1;
					int keyOffset = defaultOffset + mid * (type + 2);

					int currentKey = 0;
					switch (type) {
					case 1:
						currentKey = c[keyOffset];
						break;
					case 2:
						currentKey = ByteReader.readShort(c, keyOffset);
						break;
					default:
						currentKey = ByteReader.readInt(c, keyOffset);
					}

					if (currentKey == value) {
						offset = ByteReader.readShort(c, keyOffset + type);
						break;
					}
					if (currentKey < value)
						left = mid + 1;
					else
						right = mid - 1;
				}
				if (offset >= 0) {
					this.pc += offset;
				} else {
					defaultOffset = ByteReader.readShort(c, this.pc + 1) & 0xFFFF;
					this.pc += defaultOffset;
				}

				this.pc += instSize;
				break;
			case 50:
				setGlobal(this.stack[this.sp], this.stack[(this.sp - 1)]);
				break;
			case 49:
				this.stack[this.sp] = getGlobal(this.stack[this.sp]);
				break;
			case 51:
				this.stack[(this.sp + 1)] = ByteReader.readInt(c, this.pc + 1);
				break;
			case 52:
				this.stack[(this.sp + 1)] = ByteReader.readShort(c, this.pc + 1);
				break;
			case 53:
				this.stack[(this.sp + 1)] = c[(this.pc + 1)];
				break;
			case 65:
				this.stack[(this.sp + 1)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))];

				this.stack[(this.sp + 2)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 5))];

				this.stack[(this.sp + 3)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 9))];

				break;
			case 66:
				this.stack[(this.sp + 1)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))];

				this.stack[(this.sp + 2)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 5))];

				break;
			case 67:
				this.stack[(this.sp + 1)] = c[(this.pc + 1)];

				this.stack[(this.sp + 2)] = c[(this.pc + 2)];

				break;
			case 68:
				this.stack[(this.sp + 1)] = c[(this.pc + 1)];

				this.stack[(this.sp + 2)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 2))];

				break;
			case 69:
				this.stack[(this.sp + 1)] = this.stack[(this.bp + ByteReader.readInt(c, this.pc + 1))];

				this.stack[(this.sp + 2)] = c[(this.pc + 5)];
				break;
			case 70:
				short funcNo = ByteReader.readShort(c, this.pc + 1);
				int parcount = c[(this.pc + 3)] & 0xFF;
				boolean ret = c[(this.pc + 4)] == 1;
				System.arraycopy(this.stack, this.sp - parcount + 1, this.argBuffer, 0, parcount);
				this.sp -= parcount;
				// Any Throwable from the native side is printed and becomes the result 0.
				try {
					value = callNative(funcNo, this.argBuffer);
				} catch (Throwable e) {
					e.printStackTrace();
					value = 0;
				}
				if (ret) {
					this.stack[(this.bp + ByteReader.readInt(c, this.pc + 5))] = value;
				}

				break;
			case 39:
				funcNo = ByteReader.readShort(c, this.pc + 1);
				parcount = c[(this.pc + 3)] & 0xFF;
				ret = c[(this.pc + 4)] == 1;
				System.arraycopy(this.stack, this.sp - parcount + 1, this.argBuffer, 0, parcount);
				this.sp -= parcount;
				try {
					value = callNative(funcNo, this.argBuffer);
				} catch (Throwable e) {
					e.printStackTrace();
					value = 0;
				}
				if (ret) {
					this.stack[(this.sp + 1)] = value;
					this.sp += 1;
				}

				break;
			}

			// Reached only by instructions that fall through.
			this.sp += stackEffects[(opcode & 0xFF)];
			this.pc += operandLengths[(opcode & 0xFF)];
		}
	}

	public final synchronized void run(int entryPoint) {
		runFunction(entryPoint, null);
	}

	private synchronized void runFunction(int entryPoint, int[] args) {
		synchronized (heapLock) {
			// Blocks a nested start; callIndex clears the flag around nested calls.
			if (this.running)
				return;
			try {
				this.running = true;
				// The flags are cleared before interpret(false); otherwise it would stop again at
				// once.
				if ((this.resumeRequested) && (entryPoint == 3)) {
					this.resumeRequested = false;
					this.suspended = false;
					if (this.savedState != null) {
						int[] state = this.savedState;
						this.savedState = null;
						restoreState(state);
						try {
							interpret(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if ((!this.suspended) || (entryPoint != 3)) {
					// A fresh run needs an entry point other than 3 or no suspension; passing
					// suspended below makes such a run ignore the suspension.
					this.currentModule = (entryPoint >> 12 & 0xF);
					this.funcIndex = (entryPoint & 0xFFF);
					this.funcBase = (this.funcIndex * 3);
					int argcount = 0;
					if (args != null) {
						// Arguments start at stack[0] and locals follow, with bp 0. Example: 2
						// arguments and 3 locals give sp 4.
						System.arraycopy(args, 0, this.stack, 0, args.length);
						argcount += args.length;
					}
					int locals = this.modules[this.currentModule].functions[this.funcBase] & 0xFFFF;
					this.sp = (locals - 1 + argcount);
					this.bp = 0;
					this.callDepth = 0;
					for (int i = 0; i < locals; i++)
						this.stack[(i + argcount)] = 0;
					this.pc = this.modules[this.currentModule].functions[(this.funcBase + 1)];

					try {
						interpret(this.suspended);
					} catch (Exception e) {
						e.printStackTrace();
						this.sp = -1;
					}
				}
			} catch (Exception e) {
				// a function the script does not have (a phase it leaves out) is no error
				this.sp = -1;
			} finally {
				this.running = false;
			}
		}
	}

	/**
	 * A later module overrides an earlier one; the entry point is the module index << 12 plus the
	 * function number, and an unknown name returns 0.
	 */
	public final synchronized int callExport(String name, int[] args) {
		int entrypoint = -1;

		for (int i = 0; i < this.modules.length; i++) {
			if (this.modules[i] == null)
				continue;
			Short address = (Short) this.modules[i].exports.get(name);
			if (address != null)
				entrypoint = (i << 12) + address.shortValue();
		}
		if (entrypoint != -1) {
			return callIndex(entrypoint, args);
		}
		return 0;
	}

	public final synchronized int callIndex(int index, int[] args) {
		try {
			if (!this.running) {
				runFunction(index, args);
				if (this.sp < 0) {
					return 0;
				}
				return this.stack[this.sp];
			}
			// For a call made during a run, the outer registers and stack are saved, running is
			// lifted so that runFunction proceeds, and both are restored afterwards.
			int[] state = saveState();
			this.running = false;
			runFunction(index, args);
			int result = 0;
			if (this.sp >= 0) {
				result = this.stack[(this.sp)];
			}
			restoreState(state);
			this.running = true;
			return result;
		} catch (Exception e) {
			if ((this.host instanceof Session)) {
				System.out.println("脚本执行异常：" + ((Session) this.host).name + ", currentVM = " + this.currentModule
						+ ", EIP = " + this.pc);
			}
			e.printStackTrace();
			return 0;
		}
	}

	public final int keepObject(int index) {
		return pinObject(index, false);
	}

	/**
	 * Copies the resolved object into a newly allocated slot and returns a fresh handle; returns 0
	 * when the handle resolves to null.
	 */
	public final int pinObject(int index, boolean makeFixed) {
		Object obj = resolveObject(index);
		if (obj == null) {
			return 0;
		}
		// A plain ring handle has its ring slot cleared, so only the new slot holds the object.
		boolean free = ((index & 0xA0000000) == 0) && ((index & 0xFFFF) < reservedSlots);

		if (free)
			heap[(index & 0xFFFF)] = null;
		int slot = heapAlloc();

		heap[slot] = obj;
		if (makeFixed) {
			int len = (heap.length + 7) / 8;
			if (this.pinnedBits == null)
				this.pinnedBits = new byte[len];
			else if (this.pinnedBits.length < len) {
				byte[] bits = new byte[len];
				System.arraycopy(this.pinnedBits, 0, bits, 0, this.pinnedBits.length);
				this.pinnedBits = bits;
			}
			this.pinnedBits[slot >> 3] |= 1 << (slot & 0x7);
		}
		int generation = bumpGeneration(slot);
		// An element reference is tagged by the element's own type; otherwise bit 30 and the tag
		// bits of the old handle are kept.
		if ((index & 0xA0000000) == 536870912)
			return tagRef(obj, slot) | generation;
		index &= 0x400F0000;
		return index | slot | generation;
	}

	public static int allocObject(EtfVm module, Object value) {
		initHeap();
		synchronized (heapLock) {
			int slot = heapAlloc();
			heap[slot] = value;

			int index = slot;
			int bits = bumpGeneration(slot);
			index |= bits;
			index = tagRef(value, index);
			return index;
		}
	}

	/**
	 * Runs for opcodes 39 and 70, with args holding the popped arguments in order.
	 */
	protected abstract int callNative(short functionId, int[] args);
}
