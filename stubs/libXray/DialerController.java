/*
 * Stand-in for libXray's DialerController (libXray is the Xray core, a Go library that no registry
 * serves): the core asks it to protect each socket it opens from the VPN.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
