package mx.weltalor.asert;

public class Constants {

    public final String getURLApp(){
        return "http://service.example/app/mobile/";
    }

    public final String getURLAPI(){
        return "http://service.example/app/api/";
    }
}
