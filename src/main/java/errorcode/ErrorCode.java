/*
 * Error codes with fixed messages; each constant's name is the code itself, such as PE005, and
 * getMessage returns its message.
 */
package errorcode;

public enum ErrorCode {

    PE002("交易查询超时"),
    PE004("微信支付失败"),
    PE005("支付凭证解析失败"),
    PE007("微信未安装"),
    PE010("微信支付结果未知"),
    PE011("支付凭证缺少wxAppId"),
    PE015("小程序支付失败");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
