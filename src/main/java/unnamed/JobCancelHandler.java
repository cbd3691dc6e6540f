package unnamed;

public final class JobCancelHandler extends b30 implements bc {

    @qd0
    @t30
    public final dc handler;

    public JobCancelHandler(@qd0 dc handler) {
        this.handler = handler;
    }

    /**
     * The cause is ignored; handler.K always receives J0().
     */
    @Override
    public void I0(@fe0 Throwable cause) {
        handler.K(J0());
    }

    @Override
    public boolean v(@qd0 Throwable cause) {
        return J0().q0(cause);
    }

    @Override
    @qd0
    public z20 getParent() {
        return J0();
    }

    /**
     * The argument must be a Throwable or null, otherwise the cast throws.
     */
    @Override
    public Object invoke(Object o) {
        I0((Throwable) o);
        return b61.a;
    }
}
