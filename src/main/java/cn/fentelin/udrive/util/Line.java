/*
 * A standalone program that walks a fixed source folder, prints each Java file with its line
 * count, and prints the total.
 */
package cn.fentelin.udrive.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Line {
    private static int total;
    private static int src;

    public static void main(String[] args) throws Exception {
        File file = new File("D:/devworkspace/U-Drive/Android/U-Drive/app/src/main");

        Select(file);
        System.out.println("总行数是："+total);
    }

    //遍历文件目录
    public static void Select(File file) throws Exception{
        // Folders are walked recursively. Only regular files whose path ends in .java are counted.
        if(file.isDirectory()){
            File[] files = file.listFiles();
            for(File f : files){
                Select(f);
            }
        }else if(file.isFile() && file.getAbsolutePath().endsWith(".java")){
            System.out.println(file.toString());
            System.out.println("行数："+getline(file));
            // getline reads the file again here, so each file is read twice. The static total
            // keeps accumulating across Select calls.
            total+=getline(file);
        }
    }

    private static int getline(File f) throws Exception{
        BufferedReader br = new BufferedReader(new FileReader(f));
        String length;
        int i=0;
        // Each readLine counts as one line, including a final line with no trailing newline.
        while((length=br.readLine())!=null){
            ++i;
        }
        return i;
    }
}
