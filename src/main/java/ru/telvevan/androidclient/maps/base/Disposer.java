package ru.telvevan.androidclient.maps.base;

public abstract class Disposer {

    /**
     * After dispose this field is null, so the instance cannot be reused.
     */
    protected d.b.r.a disposables = new d.b.r.a();

    public void dispose() {

        try {
            // Exceptions are printed and not rethrown.
            disposables.f();
        } catch (Exception e) {
            e.printStackTrace();
        }
        disposables = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
