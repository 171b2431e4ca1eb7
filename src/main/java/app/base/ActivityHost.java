package app.base;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityHost extends AppCompatActivity {
}
