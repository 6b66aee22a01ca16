// Stand-in for the swim.concurrent package: only the members this plug-in calls.
package swim.concurrent;

public final class Cont {

    private Cont() {
    }

    /**
     * Whether a caller may handle the throwable; errors of the virtual machine and of linking are fatal.
     */
    public static boolean isNonFatal(Throwable throwable) {
        return !(throwable instanceof VirtualMachineError || throwable instanceof LinkageError);
    }
}
