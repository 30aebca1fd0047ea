package oracle.rat.tfa;

/**
 * Notification plug-in thread, kept per plug-in in Global.notification_plugins_thread_hash.
 */
public class TFAPluginNotification extends Thread {
}
