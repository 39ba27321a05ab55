package com.garvoto.dmrcot;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import talvator.DMRTAK.HexUtils;

public class TCPClient {
    private static final String LOGTAG = "TCPClient";
    private boolean mRun = false;
    private DataInputStream mBufferIn;
    private DataOutputStream mBufferOut;
    private OnMessageReceived mMessageListener = null;

    public TCPClient() {
    }

    /**
     * Constructor of the class. OnMessageReceived listens for the messages received from server
     */
    public TCPClient(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    /**
     * Sends the message to the server over the open connection
     *
     * @param message bytes to send, without terminator
     */
    public void sendMessage(final byte[] message) {
        Runnable runnable = () -> sendMessageSync(message);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Sends the message on the caller's thread, so messages sent one after another go out in
     * that order
     */
    public void sendMessageSync(final byte[] message) {
        if (mBufferOut != null) {
            try {
                ByteBuffer b = ByteBuffer.allocate(message.length + 4);
                b.put(message);
                b.put(HexUtils.hexStringToByteArray("DEADBEEF")); // add hex deadbeef terminator
                android.util.Log.d(LOGTAG, "Sending: " + HexUtils.bytesToHex(b.array()));
                mBufferOut.write(b.array()); // write the bytes onto the stream
                mBufferOut.flush(); // flush the stream
            } catch (IOException e) {
                android.util.Log.e(LOGTAG, "Failed to send message", e);
            }
        }
    }

    public void connectAndSend(byte[] message) {
        try {
            InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
            android.util.Log.d(LOGTAG, "Connecting...");

            try (Socket socket = new Socket(serverAddr, 4567)) {
                mBufferOut = new DataOutputStream(socket.getOutputStream());
                ByteBuffer b = ByteBuffer.allocate(message.length + 4);
                b.put(message);
                b.put(HexUtils.hexStringToByteArray("DEADBEEF")); // add hex deadbeef terminator
                android.util.Log.d(LOGTAG, "Sending: " + HexUtils.bytesToHex(b.array()));
                mBufferOut.write(b.array()); // write the bytes onto the stream
                mBufferOut.flush();// flush the stream
                mBufferOut.close();
            }
        } catch (Exception e) {
            android.util.Log.e(LOGTAG, "connectAndSend failed", e);
        }
    }

    /**
     * Close the connection and release the members
     */
    public void stopClient() {
        mRun = false;
        if (mBufferOut != null) {
            try {
                mBufferOut.flush();
                mBufferOut.close();
            } catch (IOException e) {
                android.util.Log.e(LOGTAG, "Failed to close TCP socket", e);
            }
        }
        mMessageListener = null;
        mBufferIn = null;
        mBufferOut = null;
    }

    public void run() {
        mRun = true;
        try {
            InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
            android.util.Log.d(LOGTAG, "Connecting...");

            try (Socket socket = new Socket(serverAddr, 4567)) {

                socket.setSoTimeout(1000); // block for 1 second waiting
                android.util.Log.d(LOGTAG, "Connected?");
                mBufferOut = new DataOutputStream(socket.getOutputStream());
                mBufferIn = new DataInputStream(socket.getInputStream());

                // Kept across read timeouts, so a message that pauses midway is not lost
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                int deadbeef = 0;
                while (mRun) {
                    int nextByte;

                    // check deadbeef on last 4 bytes
                    try {
                        while (true) {
                            nextByte = mBufferIn.readByte();
                            deadbeef <<= 8;

                            // byte is a signed value between -128 and 127. adding 256 maps a negative byte to its unsigned value
                            deadbeef += nextByte + 256;
                            if (deadbeef == 0xDEADBEEF) {
                                android.util.Log.d(LOGTAG, "nextByte = " + nextByte + " and deadbeef = " + deadbeef + " and cot = " + HexUtils.bytesToHex(b.toByteArray()));
                                break;
                            }
                            b.write(nextByte);
                        }
                    } catch (SocketTimeoutException consumed) {
                        // continue loop if read times out
                        continue;
                    } catch (EOFException eof) {
                        android.util.Log.e(LOGTAG, "EOF", eof);
                        break;
                    }

                    if (b.size() > 0) {
                        // pass the message to the listener
                        if (mMessageListener != null) {
                            byte[] bytes = b.toByteArray();
                            // drop the first three bytes of the deadbeef terminator
                            mMessageListener.messageReceived(Arrays.copyOfRange(bytes, 0, bytes.length - 3));
                        }
                    }
                    b.reset();
                    deadbeef = 0;
                }

            } catch (Exception e) {
                android.util.Log.e(LOGTAG, "Error", e);
            }
        } catch (Exception e) {
            android.util.Log.e(LOGTAG, "Error", e);
        }
    }

    // Callback for messages received from the server
    public interface OnMessageReceived {
        void messageReceived(byte[] message);
    }
}
