/*
 * Saves and loads a list of integer words as text. The first line is a header made of the
 * description, a colon and the current date and time; after it comes one line per word, rendered
 * by BytesConverter.printBinary. Reading skips the header and parses each later line as a base-2
 * integer, so the words come back in the order they were written.
 */
package idm.ftdi.eeprom.controller;

import arto.byteswork.BytesConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EepromFile
{

    public static void writeFile(File file, String description,
            ArrayList<Integer> eeprom) throws IOException
    {

        Date date = new Date();
        SimpleDateFormat ft = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
        {
            // The header is written only for people; readFile reads past it without parsing, so a
            // colon inside the description does no harm.
            writer.write(description + ":" + ft.format(date) + "\n");
            for (Integer i : eeprom)
                writer.write(BytesConverter.printBinary(i, 2) + "\n");
        }

    }

    public static ArrayList<Integer> readFile(File file) throws IOException
    {
        String line;
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            // An empty file or one holding only the header yields an empty list, since the loop
            // below then finds no line.
            ArrayList<Integer> eeprom = new ArrayList<>();
            // the first line is the header
            line = reader.readLine();
            Integer element;
            while ((line = reader.readLine()) != null)
            {
                // A line that doesn't parse, including a blank one, refuses the whole file:
                // dropped, it would move every later value to the address before its own.
                try
                {
                    // Each line must be binary digits, e.g. "0000000100000001" gives 257.
                    element = Integer.parseInt(line, 2);
                    eeprom.add(element);
                } catch (NumberFormatException ex)
                {
                    throw new IOException("Not a binary word: " + line, ex);
                }
            }
            return eeprom;
        }
    }
}
