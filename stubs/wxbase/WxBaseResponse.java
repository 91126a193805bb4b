// Stand-in for the WeChat SDK's base answer: type 5 is a pay answer, 19 a mini program answer.
package wxbase;

public class WxBaseResponse {

    public int errCode;
    private final int type;

    public WxBaseResponse(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
