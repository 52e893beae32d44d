/*
 * Reads and writes frames for one connection, and uses the block support the peer advertised in
 * its HELLO frame to decide how each outgoing frame is opted in.
 */
package org.melvazo.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.melvazo.net.StateBlocks;
import org.melvazo.net.Wire;

final class ConnectionBlocks {
    final StateBlocks.Decoder decoder=new StateBlocks.Decoder();
    volatile boolean advertised;
    static Wire.Frame read(DataInputStream input,ConnectionBlocks blocks)throws IOException{
        Wire.Frame frame=blocks.decoder.read(input);
        // Only a HELLO frame updates the flag, so writes made before any HELLO use the default
        // false.
        if(frame.op().equals("HELLO")) blocks.advertised=blocks.decoder.advertised;
        return frame;
    }
    static void write(DataOutputStream output,Wire.Frame frame,ConnectionBlocks blocks)throws IOException{
        Wire.write(output,StateBlocks.optIn(frame,blocks.advertised));
    }
}
