// The purchase code that each payment message carries.
public final class SaveCode {
    public String code = null;

    public SaveCode(String code) {
        this.code = code;
    }
}
