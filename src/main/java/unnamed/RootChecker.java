/*
 * Runs a fixed command from the ShellCommand enum and returns its standard output as a list of
 * lines; the one command defined looks up an su binary through which.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class RootChecker
{
    private static String TAG = "dcw";

    public enum ShellCommand
    {
        check_su_binary("/system/xbin/which", "su");
        String[] args;

        ShellCommand(String... strings)
        {
            args = strings;

        }
    }


    public ArrayList<String> runCommand(ShellCommand command)
    {
        ArrayList<String> output = new ArrayList<>();

        Process p;
        try {
                p = Runtime.getRuntime().exec(command.args);
        }
        catch (Exception e){
            // Null means the process could not be started, as opposed to an empty list, which
            // means it ran but printed nothing.
            return null;
        }


        BufferedWriter in = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
        BufferedReader stdout = new BufferedReader(new InputStreamReader(
                p.getInputStream()));

        String line = null;
        try
        {
            while ((line = stdout.readLine()) != null)
            {
                output.add(line);
            }

        }
        catch (Exception e)
        {
            // A read error ends the loop, and the lines collected so far are returned.
            e.printStackTrace();
        }

       return output;
        
    }
}
