/*
 * Stands in for the core banking host (T24): it calls a static ...T24 method of
 * com.zalnetor.akcb.csc.client.Client by name with one '~'-separated request string
 * and prints the one string that comes back.
 *
 * Usage: java -cp "target/classes:$(cat target/classpath.txt)" example/T24Call.java METHOD REQUEST
 */
public class T24Call {

    public static void main(String[] args) throws Exception {
        Class<?> client = Class.forName("com.zalnetor.akcb.csc.client.Client");
        Object response = client.getMethod(args[0], String.class).invoke(null, args[1]);
        System.out.println(response);
    }
}
