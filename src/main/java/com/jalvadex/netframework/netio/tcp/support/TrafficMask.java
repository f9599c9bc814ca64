package com.jalvadex.netframework.netio.tcp.support;

import java.nio.channels.SelectionKey;

/**
 * Traffic masks
 */
public class TrafficMask {
    /**
     * getInstance only returns these four instances, so masks can be compared with ==.
     */
    public static final TrafficMask NONE = new TrafficMask(0, "none");
    public static final TrafficMask READ = new TrafficMask(SelectionKey.OP_READ, "read");
    public static final TrafficMask WRITE = new TrafficMask(SelectionKey.OP_WRITE, "write");
    public static final TrafficMask ALL = new TrafficMask(SelectionKey.OP_READ | SelectionKey.OP_WRITE, "all");

    private final int interestOps;

    private final String name;

    /**
     * {@link TrafficMask}的工厂方法
     *
     * @param interestOps 由{@link java.nio.channels.SelectionKey}.
     * @return {@link TrafficMask}的实例
     */
    public static TrafficMask getInstance(int interestOps) {

        // Only the read and write bits count; accept or connect bits are dropped, so OP_ACCEPT
        // (16) alone maps to NONE.
        boolean read = (interestOps & SelectionKey.OP_READ) != 0;
        boolean write = (interestOps & SelectionKey.OP_WRITE) != 0;

        if (read) {
            if (write) {
                return ALL;
            } else {
                return READ;
            }
        } else {
            if (write) {
                return WRITE;
            } else {
                return NONE;
            }
        }
    }

    private TrafficMask(int interestOps, String name) {
        this.interestOps = interestOps;
        this.name = name;
    }

    /**
     * @return 获取掩码的名字
     */
    public String getName() {
        return name;
    }

    public boolean isReadable() {
        return (interestOps & SelectionKey.OP_READ) != 0;
    }

    public boolean isWritable() {
        return (interestOps & SelectionKey.OP_WRITE) != 0;
    }

    public int getInterestOps() {
        return interestOps;
    }

    /**
     * Get the {@link TrafficMask} with the flags set in both masks.
     */
    public TrafficMask and(TrafficMask mask) {
        return TrafficMask.getInstance(interestOps & mask.interestOps);
    }

    /**
     * Get the {@link TrafficMask} with the flags set in either mask.
     */
    public TrafficMask or(TrafficMask mask) {
        return TrafficMask.getInstance(interestOps | mask.interestOps);
    }

    /**
     * Get the {@link TrafficMask} with the readable and writable flags inverted.
     */
    public TrafficMask not() {
        // ~ also sets every other bit, but getInstance keeps only read and write: READ.not() is
        // WRITE and NONE.not() is ALL.
        return TrafficMask.getInstance(~interestOps);
    }

    public TrafficMask xor(TrafficMask mask) {
        // Example: ALL.xor(READ) gives WRITE, and READ.xor(READ) gives NONE.
        return TrafficMask.getInstance(interestOps ^ mask.interestOps);
    }

    @Override
    public String toString() {
        return this.name;
    }

}
