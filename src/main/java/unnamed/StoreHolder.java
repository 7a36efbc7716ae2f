package unnamed;

public class StoreHolder {

    private static SharedStore store;

    public static SharedStore getStore() {
        if (store == null) {
            store = new SharedStore();
        }
        return store;
    }

}
