package editor;

import mastersystem.Z80;

/**
 * Creates a Z80 powered by a patched ROM
 */
public final class Z80Factory {
    private Z80Factory() {
        // utility class - prevent instantiation
    }

    /**
     * Creates a Z80
     */
    public static Z80 create(int[] memory) {
        // patch the ROM; 0xC9 is the Z80 RET opcode
        memory[0x0535] = 0xFF;
        memory[0x0536] = 0x00;
        memory[0x058B] = 0xC9;
        memory[0x0589] = 0xC9;
        memory[0x0689] = 0xC9;

        // The caller's array is patched in place, so it keeps these changes after this returns.
        return new Z80(memory) {
            @Override
            protected void executeInstruction(int opcode) {
                // return immediately from 0x9F95 while the paging register at 0xFFFF selects bank 5
                int pc = regPC - 1;
                // regPC already points past the fetched opcode, so pc is the opcode's own address.
                if(pc == 0x9F95 && (memory[0xFFFF] & 63) == 5)
                    opcode = 0xC9;
                
                super.executeInstruction(opcode);
            }
        };
    }
}
