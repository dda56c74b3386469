/*
 * Supplies the base addresses for the embedded web app and the server API.
 */
package mx.weltalor.asert;

public class Constants {

    public final String getURLApp(){
        return "https://service.example/app/mobile/";
    }

    public final String getURLAPI(){
        return "https://service.example/app/api/";
    }
}
