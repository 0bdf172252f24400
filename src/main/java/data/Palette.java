package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Palette of 6-bit colours (--BBGGRR), one ROM byte each. Every colour is read and written through
 * {@link #getColorAddress(int)}, so subclasses may place colours anywhere in the ROM. Changes carry
 * the colour index, or -(row+1) when a row of 16 colours is written at once.
 */
public class Palette implements Changable {

    private final int address;

    private final int size;

    private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

    /**
     * Creates a palette of {@code size} colours stored one after another from {@code address}.
     */
    public Palette(int address, int size) {
        this.address = address;
        this.size = size;
    }

    /**
     * Returns the address given to the constructor.
     */
    public int getAddress() {
        return address;
    }

    /**
     * Returns the number of colours.
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns the ROM address of colour {@code index}.
     */
    protected int getColorAddress(int index) {
        return address + index;
    }

    /**
     * Returns the current colours, read from the ROM on every call.
     */
    public int[] getColors() {
        final int[] colors = new int[getSize()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = RomManager.StaticAccess.readByte(getColorAddress(i));
        }
        return colors;
    }

    /**
     * Sets colour {@code index} to the 6-bit colour {@code value}; an unchanged colour is not written.
     */
    public void setColor(int index, int value) {
        if (RomManager.StaticAccess.readByte(getColorAddress(index)) != value) {
            TransactionManager.getInstance().addTransactionObject(this, index);

            RomManager.StaticAccess.writeByte(getColorAddress(index), value);
        }
    }

    /**
     * Writes {@code colors} to row {@code row} (colours row*16 onwards), stopping at 16 colours, at
     * the end of {@code colors} or at the palette's size. Nothing is recorded when no colour differs.
     */
    public void setRow(int row, int[] colors) {
        final int count = Math.min(Math.min(16, colors.length), getSize() - row * 16);
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            changed |= RomManager.StaticAccess.readByte(getColorAddress(row * 16 + i)) != colors[i];
        }
        if (!changed) {
            return;
        }

        TransactionManager.getInstance().addTransactionObject(this, -(row + 1));

        for (int i = 0; i < count; i++) {
            RomManager.StaticAccess.writeByte(getColorAddress(row * 16 + i), colors[i]);
        }
    }

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangePalette");
    }

    @Override
    public final void fireChangeOccurred(Change change) {
        for (ChangeListener listener : listeners) {
            listener.changeOccurred(change);
        }
    }

    @Override
    public final void addChangeListener(ChangeListener listener) {
        // Duplicates are ignored, and the newest listener is notified first.
        if (listeners.contains(listener) == false) {
            listeners.addFirst(listener);
        }
    }

    @Override
    public final void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return "Palette@" + Integer.toHexString(getAddress()).toUpperCase();
    }
}
