package org.pelviria.roastingintelligence;

import java.io.Console;
import java.util.List;

import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;

public class ConsoleController implements ApplicationController {

    private final AppModel _appModel;

    private final CsarConnection _connection;

    private final Console _console;

    private Runnable _shutdownHook;

    public ConsoleController(AppModel appModel, CsarConnection connection) {
        _appModel = appModel;
        _connection = connection;
        _console = System.console();
    }


    @Override
    public void setShutdownHook(Runnable shutdownHook) {
        this._shutdownHook = shutdownHook;
    }

    @Override
    public void start(List<String> setupWarnings) throws Throwable {
        if(!setupWarnings.isEmpty()) {
            _console.printf("WARNING\n");
            for (String warning : setupWarnings) {
                _console.printf("%s\n", warning);
            }
            _console.printf("\n");
        }
        _console.printf("Please select:\n");
        _console.printf("1. Start roasting\n");
        _console.printf("2. Quit\n");
        while (true) {
            String line = _console.readLine().trim();
            System.out.println("You chose " + line);
            if(line.matches("1.*")) {
                startRoasting();
                continue;
            }
            if(line.matches("2.*")) {
                close();
                return;
            }
            _console.printf("Wrong input!");
        }
    }

    @Override
    public boolean startRoasting() {
        return true;
    }

    @Override
    public void stopRoasting() {
    }

    @Override
    public void finishRoasting() {
    }

    @Override
    public void close() {
        try {
            _connection.close();
        } catch (Exception ex) {
            System.err.println("Error closing connection");
            ex.printStackTrace();
        }
        if(_shutdownHook != null) {
            _shutdownHook.run();
        }
    }

    @Override
    public void publishMessage(MessageListener.MessageType type, String message) {
        if(MessageListener.MessageType.SUCCESS.equals(type) || MessageListener.MessageType.INFO.equals(type) || MessageListener.MessageType.TRACE.equals(type)) {
            System.out.println(message);
        } else {
            System.err.println(message);
        }
    }


}
