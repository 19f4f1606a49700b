#!/bin/sh
# Rebuilds the stand-in's small APKs (manifest only, unsigned) with Debian's aapt: ./make-apks.sh
set -e
cd "$(dirname "$0")"
make() { # folder package versionCode versionName label [services, for a keyboard's input method]
    tmp=$(mktemp -d)
    res=
    if [ -n "$6" ]; then
        mkdir -p "$tmp/res/xml"
        echo '<input-method xmlns:android="http://schemas.android.com/apk/res/android" />' > "$tmp/res/xml/method.xml"
        res="-S $tmp/res"
    fi
    cat > "$tmp/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$2"
    android:versionCode="$3" android:versionName="$4">
    <uses-sdk android:minSdkVersion="28" android:targetSdkVersion="34" />
    <application android:label="$5" android:hasCode="false">
        <activity android:name=".Main" android:exported="true">
            <intent-filter>
                <action android:name="android.intent.action.MAIN" />
                <category android:name="android.intent.category.LAUNCHER" />
            </intent-filter>
        </activity>$6
    </application>
</manifest>
XML
    aapt package -f -M "$tmp/AndroidManifest.xml" $res -I /usr/share/android-framework-res/framework-res.apk -F "$1/$2-$4.apk"
    rm -r "$tmp"
}
make apks org.example.notes 1 1.0 Notes
make apks org.example.notes 2 1.1 Notes
make apks org.example.radio 20 2.0 Radio
make apks org.example.parking 1 1.0 Parking
make apks org.example.keyboard 1 1.0 Keyboard '
        <service android:name=".Ime" android:exported="true" android:permission="android.permission.BIND_INPUT_METHOD">
            <intent-filter><action android:name="android.view.InputMethod" /></intent-filter>
            <meta-data android:name="android.view.im" android:resource="@xml/method" />
        </service>'
make os az.qiyuan.os 6 1.3.0 "Qiyuan OS"
