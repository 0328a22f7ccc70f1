/*
 * Base for vendor camera operations: the constructor accepts only the vendor camera class and
 * passes it on to Command.
 */
package com.example.paicam.ptp.commands.sony;

import com.example.paicam.ptp.SonyCamera;
import com.example.paicam.ptp.commands.Command;

/** A Sony vendor operation (0x92xx). */
public abstract class SonyCommand extends Command {
    protected SonyCommand(SonyCamera camera) {
        super(camera);
    }
}
