package standin;

/** Stand-in for the club NVR recorders (skeleton). */
class NvrDevice {
    NvrDevice(WebServer web) {
    }
}
