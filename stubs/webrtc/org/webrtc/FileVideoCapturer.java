// Stand-in for the native WebRTC engine's FileVideoCapturer: the file must be readable, and the
// frames are made like those of the other stand-in capturers.
package org.webrtc;

import java.io.FileInputStream;
import java.io.IOException;

public class FileVideoCapturer extends VideoCapturer {
    public FileVideoCapturer(String inputFile) throws IOException {
        new FileInputStream(inputFile).close();
    }
}
