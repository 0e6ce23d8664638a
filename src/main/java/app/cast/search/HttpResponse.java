package app.cast.search;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * 一个Http响应类.
 *
 */
public class HttpResponse {


	/** {@code String} 返回的状态码 **/
    public String status;
    /** {@code String} 返回的文件mime类型 **/
    public String mimeType;
    /** {@code InputStream} 返回的输入流 **/
    public InputStream data;
    /** {@code Properties} 其他的返回信息 **/
    public Properties headers = new Properties();

    /**
     * The stream is stored as given and is not read here.
     */
    public HttpResponse( String status, String mimeType, InputStream data )
    {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
    }

    public HttpResponse( String status, String mimeType, String txt )
    {
        this.status = status;
        this.mimeType = mimeType;
        try {
            // Text is sent as UTF-8 bytes; a null txt throws NullPointerException, and if encoding
            // failed, data would stay null.
            this.data = new ByteArrayInputStream( txt.getBytes("UTF-8" ));
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
    }
}
