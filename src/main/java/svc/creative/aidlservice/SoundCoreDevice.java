package svc.creative.aidlservice;

/**
 * A sound device reached over one of the transports: Bluetooth or a USB accessory.
 */
public abstract class SoundCoreDevice {
    public abstract String getAddress();

    public abstract String getName();
}
