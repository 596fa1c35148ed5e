package com.lanbevo.citypizza.CityPizza.Utente;

import androidx.appcompat.app.AppCompatActivity;

/** The user's sign-up screen; in this part of the app only Custom.sistemaVistaRegister names it. */
public class RegistratiActivity extends AppCompatActivity {
}
