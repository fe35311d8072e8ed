/*
 * Drives the app the way the Unity runtime would. It first gives the Robolectric device the apps,
 * services, account and signing certificate the app reaches, and only then starts
 * UnityPlayerActivity; messengerApp must come before startProviders. Each line of the calls file
 * goes through perform, which resolves the class and member by reflection, converts the text
 * arguments with convert and hands UnityPlayer.currentActivity to Activity parameters. After each
 * line the run lets device and worker time pass, then prints the activities started and the
 * result.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.AppsFlyerService;
import standin.Device;
import standin.FacebookSignatureShadow;
import standin.LightPlayServicesShadow;
import standin.PlayServicesShadow;

/**
 * Plays Unity's part on the Robolectric device: starts the game's activity, then runs each line of
 * the calls file (-Dcalls=FILE) as Unity's AndroidJavaClass would, printing what each call started:
 * "set CLASS.FIELD VALUE" sets a public static field (SetStatic);
 * "call CLASS.METHOD [ARG | ARG ...]" calls a public static method (CallStatic), handing
 * UnityPlayer.currentActivity to its Activity parameters and converting the other arguments from
 * text by their parameter types ("null" is null).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadow.class, LightPlayServicesShadow.class, FacebookSignatureShadow.class, AppsFlyerService.class})
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Device.messengerApp();
        Device.startProviders();
        Device.storeApp();
        Device.storyApps();
        Device.adIdService();
        Device.signInService();
        Device.reviewService();
        Device.googleAccount("player.one@gmail.com");
        Device.signer("ylempire example certificate".getBytes(StandardCharsets.UTF_8));
        // The activity's shadow records the intents the game starts, and they are drained after
        // each line.
        ShadowActivity game = shadowOf(Robolectric.setupActivity(UnityPlayerActivity.class));

        // Without -Dcalls the file is example/calls.txt, resolved against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            Object result = perform(line);
            // what the call started on the main thread and on its workers comes in
            for (int i = 0; i < 25; i++) {
                // Twenty-five rounds of 20 ms of real sleep and 100 ms of main-looper time give
                // worker threads about 0.5 s and the device 2.5 s for each line.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // getNextStartedActivity removes each intent it returns, so each started activity
            // prints once, under the line that started it.
            for (Intent started; (started = game.getNextStartedActivity()) != null; ) {
                System.out.println("started " + started + (started.getExtras() == null ? "" : " " + extras(started.getExtras())));
            }
            System.out.println("= " + result);
        }
    }

    /** A bundle's entries, with those of the bundles in it. */
    private static String extras(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // A separator goes in only after the first entry, since the builder holds just the
            // opening brace before it; nested bundles print in their own braces.
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(value instanceof Bundle ? extras((Bundle) value) : value);
        }
        return text.append('}').toString();
    }

    private static Object perform(String line) throws Exception {
        // A limit of 3 keeps the arguments whole, so "call a.B.m x y | z" splits into call, a.B.m
        // and "x y | z". A one-word line has no words[1] and throws.
        String[] words = line.split(" ", 3);
        // The last dot parts the class name from the member; a name with no dot gives -1, and
        // substring then throws.
        int dot = words[1].lastIndexOf('.');
        Class<?> type = Class.forName(words[1].substring(0, dot));
        String member = words[1].substring(dot + 1);
        String rest = words.length > 2 ? words[2] : "";
        // Any first word other than set is handled as a call. A set returns the field's value as
        // read back after the write.
        if (words[0].equals("set")) {
            java.lang.reflect.Field field = type.getField(member);
            field.set(null, convert(rest, field.getType()));
            return field.get(null);
        }
        List<String> arguments = new ArrayList<>();
        // An empty rest means no arguments; otherwise each | separates one argument, and each is
        // trimmed.
        for (String argument : rest.isEmpty() ? new String[0] : rest.split("\\|")) {
            arguments.add(argument.trim());
        }
        // The first public static method with this name and argument count is used. getMethods
        // lists methods in no set order, so either of two overloads with equal counts may be
        // picked.
        for (Method method : type.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            // Activity parameters are filled in rather than given, so only the others must match
            // the argument count; for example, m(Activity, String, int) takes "x | 3".
            long given = java.util.Arrays.stream(parameters).filter(p -> !Activity.class.isAssignableFrom(p)).count();
            if (!method.getName().equals(member) || !Modifier.isStatic(method.getModifiers()) || given != arguments.size()) {
                continue;
            }
            Object[] values = new Object[parameters.length];
            int next = 0;
            for (int i = 0; i < parameters.length; i++) {
                // next advances only on non-Activity parameters, so the arguments go to those in
                // order.
                values[i] = Activity.class.isAssignableFrom(parameters[i])
                        ? UnityPlayer.currentActivity : convert(arguments.get(next++), parameters[i]);
            }
            return method.invoke(null, values);
        }
        // When no method matches, the run ends with the offending line in the exception.
        throw new NoSuchMethodException(line);
    }

    private static Object convert(String text, Class<?> type) {
        // "null" gives null only for object types. For a primitive it reaches the parsers, so an
        // int fails with NumberFormatException and a boolean becomes false.
        if (text.equals("null") && !type.isPrimitive()) return null;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        // Any other type receives the text unchanged, which fits String parameters; other types
        // make invoke throw IllegalArgumentException.
        return text;
    }
}
